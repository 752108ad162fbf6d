/*
 * Thin static helpers over Android job, resource and network APIs, used by work-scheduling code.
 * Each method forwards to a single platform call with a fixed key, flag or constant.
 */
package app.profile.compat;

import android.app.job.JobParameters;
import android.content.res.Resources;
import android.net.NetworkCapabilities;
import android.os.PersistableBundle;

import androidx.work.impl.background.systemjob.SystemJobService;

public abstract class JobCompat {
    public static boolean hasWorkSpecId(PersistableBundle extras) {
        return extras.containsKey("EXTRA_WORK_SPEC_ID");
    }

    public static String getWorkSpecId(PersistableBundle extras) {
        // getString returns null when the key is absent, so callers can check hasWorkSpecId first.
        return extras.getString("EXTRA_WORK_SPEC_ID");
    }

    public static void resolveDrawable(Resources.Theme theme, int resId) {
        // The drawable is loaded and then dropped; the method returns nothing.
        theme.getDrawable(resId);
    }

    public static void finishJob(SystemJobService jobService, JobParameters params) {
        // Passing true asks JobScheduler to reschedule the job instead of treating it as complete.
        jobService.jobFinished(params, true);
    }

    public static boolean hasRequiredCapability(NetworkCapabilities capabilities) {
        // Only a network the system has marked as validated counts as meeting the requirement.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}

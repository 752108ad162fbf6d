/*
 * Static helper that flags a job being built by a JobInfo.Builder as expedited.
 */
package app.splash;

import android.app.job.JobInfo;

public abstract class JobInfoUtils {
    public static void setExpedited(final JobInfo.Builder builder) {
        builder.setExpedited(true);
    }
}

/*
 * Runnable whose work is chosen by variant. Variant 1 posts an InstallRunnable for the Context
 * argument on a main-looper handler. Any other value restarts an ad load, treating target as the
 * AdManager and argument as the AdRequest.
 */
package app.splash;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ads.AdManager;
import ads.AdRequest;
import ads.LoadTask;

import installer.AsyncHandlers;
import installer.InstallRunnable;

import java.util.HashMap;
import java.util.Random;

public final class DeferredRunnable implements Runnable {

    public final int variant;
    public final Object target;
    public final Object argument;

    public DeferredRunnable(final Object target, final Object argument, final int variant) {
        this.variant = variant;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            default: {
                final AdManager manager = (AdManager) this.target;
                final AdRequest request = (AdRequest) this.argument;
                final HashMap requests = AdManager.requests;
                Log.w("AdManager", "loadAds spawned new request for " + request.name);
                final LoadTask task = request.task;
                // Any pending task is cancelled before a new one replaces it, and attempts counts
                // every load started here.
                if (task != null) {
                    task.cancel();
                    request.task = null;
                }
                request.attempts++;
                request.task = request.loader.load(manager, request.config, request);
                break;
            }
            case 1: {
                final Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so nextInt gives 0 to 999 and the delay falls between
                // 5000 and 5999 ms.
                handler.postDelayed(new InstallRunnable((Context) this.argument, 0), 5000L + new Random().nextInt(Math.max(1000, 1)));
                break;
            }
        }
    }
}

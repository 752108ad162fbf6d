package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class ServiceStarter {
    // Starts the service as a foreground service
    public static ComponentName startService(Context context, Intent intent) {
        // The started service must call startForeground promptly, or the system stops it.
        return context.startForegroundService(intent);
    }
}

package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class ServiceStarter {
    // Starts the service as a foreground service, through Context.startForegroundService.
    public static ComponentName startForegroundService(Context context, Intent intent) {
        // The started service must call startForeground promptly, or the system stops it.
        return context.startForegroundService(intent);
    }
}

package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the profile installer library's receiver, which no registry here serves. The app
 * only hands install results to it through BroadcastReceiver.setResultCode; it installs nothing.
 */
public class ProfileInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

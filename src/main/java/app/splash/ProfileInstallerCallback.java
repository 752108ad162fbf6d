package app.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.m_2;
import androidx.lifecycle.t_2;
import androidx.lifecycle.v_2;

import db.OpenHelper;
import db.OpenHelperConfig;
import db.OpenHelperFactory;

import dbhelper.FrameworkOpenHelper;

import installer.InstallResultListener;

import logging.ErrorLogger;

import modules.CompareResult;
import modules.ProfileFileHelper;
import modules.ProfileVersionSource;

import provider.InstanceProvider;
import provider.MainExecutor;
import provider.MainThread;
import provider.ProvidedInstance;

/**
 * One class serves several callback interfaces, and variant selects the behaviour of each method.
 */
public final class ProfileInstallerCallback implements InstallResultListener, OpenHelperFactory, ProfileVersionSource, ErrorLogger, InstanceProvider {
    public final int variant;

    public ProfileInstallerCallback() {
        this.variant = 8;
    }

    /**
     * The second argument is ignored.
     */
    public ProfileInstallerCallback(final int variant, final int ignored) {
        this.variant = variant;
    }

    /**
     * The argument is ignored, and variant is always 22.
     */
    public ProfileInstallerCallback(final Object o) {
        this.variant = 22;
    }

    /**
     * The event is passed on only when both instanceof checks hold; otherwise nothing happens.
     */
    public static void dispatch(final Activity activity, final m_2 event) {
        if (activity instanceof t_2) {
            final v_2 lifecycle = ((t_2) activity).a();
            if (lifecycle instanceof v_2) {
                lifecycle.d(event);
            }
        }
    }

    @Override
    public int getLocalVersion(final Context context, final String s) {
        return ProfileFileHelper.getLocalVersion(context, s);
    }

    @Override
    public OpenHelper create(final OpenHelperConfig config) {
        return new FrameworkOpenHelper(config.context, config.name, config.callback, config.noBackupDirectory);
    }

    @Override
    public int getRemoteVersion(final Context context, final String s, final boolean b) {
        return ProfileFileHelper.getRemoteVersion(context, s, b);
    }

    /**
     * Errors passed here are discarded.
     */
    @Override
    public void logError(final String s, final Throwable t) {
    }

    /**
     * selection is 1 when remote wins, -1 when local wins and 0 when neither exists. The variants
     * differ in query order, the flag passed to getRemoteVersion, and who wins a tie.
     */
    public CompareResult select(final Context context, final String s, final ProfileVersionSource source) {
        int local = 0;
        switch (this.variant) {
            default: {
                final CompareResult compareResult = new CompareResult();
                final int remote;
                // The remote lookup gets true only when no local version was found.
                if ((compareResult.localVersion = source.getLocalVersion(context, s)) != 0) {
                    remote = source.getRemoteVersion(context, s, false);
                }
                else {
                    remote = source.getRemoteVersion(context, s, true);
                }
                compareResult.remoteVersion = remote;
                final int found = compareResult.localVersion;
                // When both versions are 0, the result is 0. When only local is 0, local stays 0,
                // so any non-zero remote wins below.
                if (found == 0) {
                    if (remote == 0) {
                        compareResult.selection = 0;
                        return compareResult;
                    }
                }
                else {
                    local = found;
                }
                // Ties go to remote here: local 3 and remote 3 give 1.
                if (remote >= local) {
                    compareResult.selection = 1;
                }
                else {
                    compareResult.selection = -1;
                }
                return compareResult;
            }
            case 12: {
                final CompareResult compareResult2 = new CompareResult();
                // A non-zero local wins without asking for remote. If both are 0, selection keeps
                // its initial value.
                if ((compareResult2.localVersion = source.getLocalVersion(context, s)) != 0) {
                    compareResult2.selection = -1;
                }
                else if ((compareResult2.remoteVersion = source.getRemoteVersion(context, s, true)) != 0) {
                    compareResult2.selection = 1;
                }
                return compareResult2;
            }
            case 11: {
                final CompareResult compareResult3 = new CompareResult();
                // Remote is checked first, and local is read only when remote is 0.
                if ((compareResult3.remoteVersion = source.getRemoteVersion(context, s, true)) != 0) {
                    compareResult3.selection = 1;
                }
                else if ((compareResult3.localVersion = source.getLocalVersion(context, s)) != 0) {
                    compareResult3.selection = -1;
                }
                return compareResult3;
            }
            case 13: {
                final CompareResult compareResult4 = new CompareResult();
                if ((compareResult4.remoteVersion = source.getRemoteVersion(context, s, false)) == 0) {
                    compareResult4.selection = 0;
                }
                else {
                    compareResult4.selection = 1;
                }
                return compareResult4;
            }
            case 14: {
                final CompareResult compareResult5 = new CompareResult();
                compareResult5.localVersion = source.getLocalVersion(context, s);
                final int remote = source.getRemoteVersion(context, s, true);
                compareResult5.remoteVersion = remote;
                final int found = compareResult5.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        compareResult5.selection = 0;
                        return compareResult5;
                    }
                }
                else {
                    local = found;
                }
                // Here both versions are always read and ties go to local, unlike the default
                // case.
                if (local >= remote) {
                    compareResult5.selection = -1;
                }
                else {
                    compareResult5.selection = 1;
                }
                return compareResult5;
            }
            case 15: {
                final CompareResult compareResult6 = new CompareResult();
                final int remote;
                if ((compareResult6.localVersion = source.getLocalVersion(context, s)) != 0) {
                    remote = source.getRemoteVersion(context, s, false);
                }
                else {
                    remote = source.getRemoteVersion(context, s, true);
                }
                compareResult6.remoteVersion = remote;
                final int found = compareResult6.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        compareResult6.selection = 0;
                        return compareResult6;
                    }
                }
                else {
                    local = found;
                }
                // Same as the default case except that ties go to local.
                if (local >= remote) {
                    compareResult6.selection = -1;
                }
                else {
                    compareResult6.selection = 1;
                }
                return compareResult6;
            }
            case 16: {
                final CompareResult compareResult7 = new CompareResult();
                compareResult7.localVersion = source.getLocalVersion(context, s);
                final int remote = source.getRemoteVersion(context, s, true);
                compareResult7.remoteVersion = remote;
                final int found = compareResult7.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        compareResult7.selection = 0;
                        return compareResult7;
                    }
                }
                else {
                    local = found;
                }
                // Same as case 14 except that ties go to remote.
                if (remote >= local) {
                    compareResult7.selection = 1;
                }
                else {
                    compareResult7.selection = -1;
                }
                return compareResult7;
            }
        }
    }

    @Override
    public void onDiagnostic() {
        // The default case falls through into the empty case 4, so only variant 4 stays silent.
        switch (this.variant) {
            default: {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
            }
            case 4: {
            }
        }
    }

    @Override
    public void onResult(final int code, final Object o) {
        switch (this.variant) {
            default: {
                final String message;
                switch (code) {
                    default: {
                        message = "";
                        break;
                    }
                    case 1: {
                        message = "RESULT_INSTALL_SUCCESS";
                        break;
                    }
                    case 2: {
                        message = "RESULT_ALREADY_INSTALLED";
                        break;
                    }
                    case 3: {
                        message = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    }
                    case 4: {
                        message = "RESULT_NOT_WRITABLE";
                        break;
                    }
                    case 5: {
                        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    }
                    case 6: {
                        message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    }
                    case 7: {
                        message = "RESULT_IO_EXCEPTION";
                        break;
                    }
                    case 8: {
                        message = "RESULT_PARSE_EXCEPTION";
                        break;
                    }
                    case 10: {
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    }
                    case 11: {
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    }
                }
                // Codes 6, 7 and 8 are logged as errors with o cast to Throwable; every other code
                // is a debug line. Unlisted codes, such as 9, log an empty message.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message);
                    return;
                }
                Log.e("ProfileInstaller", message, (Throwable) o);
                return;
            }
            case 4: {
                return;
            }
        }
    }

    @Override
    public Object provide() {
        // Variant 24 creates a new instance on every call, while 25 and the default return the
        // shared MainThread objects.
        switch (this.variant) {
            case 24: {
                return new ProvidedInstance();
            }
            case 25: {
                final Handler handler = MainThread.handler;
                return handler;
            }
            default: {
                final MainExecutor executor = MainThread.executor;
                return executor;
            }
        }
    }
}

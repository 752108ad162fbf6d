/*
 * One class serves several callback interfaces, with its behaviour picked by variant: the
 * no-argument constructor sets 8, the Object constructor sets 22 and the two-int constructor sets
 * the given value. getLocalVersion and getRemoteVersion delegate to ProfileFileHelper, while
 * select reads both numbers through a ProfileVersionSource and compares them under one of several
 * strategies. onDiagnostic and onResult write to the ProfileInstaller log tag unless variant is 4.
 * provide hands out an object chosen by variant, and create builds a FrameworkOpenHelper from a
 * config.
 */
package app.splash;

import android.app.Activity;
import android.content.Context;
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
import provider.MainThread;
import provider.ProvidedInstance;

public final class ProfileInstallerCallback implements InstallResultListener, OpenHelperFactory, ProfileVersionSource, ErrorLogger, InstanceProvider {
    /**
     * Read by select, onDiagnostic, onResult and provide, and fixed for the object's life.
     */
    public final int variant;

    public ProfileInstallerCallback() {
        this.variant = 8;
    }

    /**
     * The second int is not stored.
     */
    public ProfileInstallerCallback(final int variant, final int ignored) {
        this.variant = variant;
    }

    public ProfileInstallerCallback(final Object o) {
        this.variant = 22;
    }

    /**
     * Calls d(event) only when activity is a t_2 and its a() returns a non-null v_2; otherwise
     * nothing happens.
     */
    public static void dispatch(final Activity activity, final m_2 event) {
        if (activity instanceof t_2) {
            final v_2 lifecycle = ((t_2) activity).a();
            if (lifecycle instanceof v_2) {
                lifecycle.d(event);
            }
        }
    }

    /**
     * Both version lookups pass straight through to ProfileFileHelper.
     */
    @Override
    public int getLocalVersion(final Context context, final String s) {
        return ProfileFileHelper.getLocalVersion(context, s);
    }

    /**
     * Copies context, name, callback and noBackupDirectory from config into a new
     * FrameworkOpenHelper on every call.
     */
    @Override
    public OpenHelper create(final OpenHelperConfig config) {
        return new FrameworkOpenHelper(config.context, config.name, config.callback, config.noBackupDirectory);
    }

    @Override
    public int getRemoteVersion(final Context context, final String s, final boolean b) {
        return ProfileFileHelper.getRemoteVersion(context, s, b);
    }

    /**
     * Discards both arguments; nothing is logged or rethrown.
     */
    @Override
    public void logError(final String s, final Throwable t) {
    }

    public CompareResult select(final Context context, final String s, final ProfileVersionSource source) {
        // local stays 0 when no local version is found, so any positive remote wins the
        // comparisons below.
        int local = 0;
        switch (this.variant) {
            // Default strategy, used for any variant outside 11 to 16, such as 8 or 22. The remote
            // lookup flag is true only when no local version exists. Both values zero gives 0;
            // otherwise a remote at least as high as local gives 1. For example, local 3 with
            // remote 3 gives 1, and local 5 with remote 2 gives -1.
            default: {
                final CompareResult result = new CompareResult();
                final int remote;
                if ((result.localVersion = source.getLocalVersion(context, s)) != 0) {
                    remote = source.getRemoteVersion(context, s, false);
                }
                else {
                    remote = source.getRemoteVersion(context, s, true);
                }
                result.remoteVersion = remote;
                final int found = result.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        result.selection = 0;
                        return result;
                    }
                }
                else {
                    local = found;
                }
                if (remote >= local) {
                    result.selection = 1;
                }
                else {
                    result.selection = -1;
                }
                return result;
            }
            // Local first: a nonzero local gives -1 without asking for the remote. Otherwise a
            // nonzero remote, fetched with true, gives 1. When both are 0, no selection is
            // assigned.
            case 12: {
                final CompareResult result = new CompareResult();
                if ((result.localVersion = source.getLocalVersion(context, s)) != 0) {
                    result.selection = -1;
                }
                else if ((result.remoteVersion = source.getRemoteVersion(context, s, true)) != 0) {
                    result.selection = 1;
                }
                return result;
            }
            // Mirror of case 12: a nonzero remote gives 1 before local is read, else a nonzero
            // local gives -1. When both are 0, no selection is assigned.
            case 11: {
                final CompareResult result = new CompareResult();
                if ((result.remoteVersion = source.getRemoteVersion(context, s, true)) != 0) {
                    result.selection = 1;
                }
                else if ((result.localVersion = source.getLocalVersion(context, s)) != 0) {
                    result.selection = -1;
                }
                return result;
            }
            // Only the remote version, fetched with false, is consulted: 0 gives 0 and anything
            // else gives 1. localVersion is never assigned.
            case 13: {
                final CompareResult result = new CompareResult();
                if ((result.remoteVersion = source.getRemoteVersion(context, s, false)) == 0) {
                    result.selection = 0;
                }
                else {
                    result.selection = 1;
                }
                return result;
            }
            // Like case 16, but a tie goes to local: local 3 with remote 3 gives -1, and local 0
            // with remote 4 gives 1.
            case 14: {
                final CompareResult result = new CompareResult();
                result.localVersion = source.getLocalVersion(context, s);
                final int remote = source.getRemoteVersion(context, s, true);
                result.remoteVersion = remote;
                final int found = result.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        result.selection = 0;
                        return result;
                    }
                }
                else {
                    local = found;
                }
                if (local >= remote) {
                    result.selection = -1;
                }
                else {
                    result.selection = 1;
                }
                return result;
            }
            // Same lookups as the default case, but ties give -1 instead of 1: local 2 with remote
            // 2 gives -1.
            case 15: {
                final CompareResult result = new CompareResult();
                final int remote;
                if ((result.localVersion = source.getLocalVersion(context, s)) != 0) {
                    remote = source.getRemoteVersion(context, s, false);
                }
                else {
                    remote = source.getRemoteVersion(context, s, true);
                }
                result.remoteVersion = remote;
                final int found = result.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        result.selection = 0;
                        return result;
                    }
                }
                else {
                    local = found;
                }
                if (local >= remote) {
                    result.selection = -1;
                }
                else {
                    result.selection = 1;
                }
                return result;
            }
            // Same comparison as the default case, with ties giving 1, but the remote is always
            // fetched with true.
            case 16: {
                final CompareResult result = new CompareResult();
                result.localVersion = source.getLocalVersion(context, s);
                final int remote = source.getRemoteVersion(context, s, true);
                result.remoteVersion = remote;
                final int found = result.localVersion;
                if (found == 0) {
                    if (remote == 0) {
                        result.selection = 0;
                        return result;
                    }
                }
                else {
                    local = found;
                }
                if (remote >= local) {
                    result.selection = 1;
                }
                else {
                    result.selection = -1;
                }
                return result;
            }
        }
    }

    @Override
    public void onDiagnostic() {
        // Default logs and then falls through into the empty case 4, so variant 4 is the only one
        // that stays silent.
        switch (this.variant) {
            default: {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
            }
            case 4: {
            }
        }
    }

    @Override
    public void onResult(final int code, final Object data) {
        // Variant 4 drops every result; all other variants log it.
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
                // Codes 6, 7 and 8 are logged as errors with data cast to Throwable; every other
                // code is a debug line. Unlisted codes, such as 9, log an empty message.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message);
                    return;
                }
                // data must be a Throwable or null here, or the cast throws ClassCastException.
                Log.e("ProfileInstaller", message, (Throwable) data);
                return;
            }
            case 4: {
                return;
            }
        }
    }

    @Override
    public Object provide() {
        // Variant 24 returns a new ProvidedInstance on each call; 25 and every other variant
        // return the shared MainThread fields.
        switch (this.variant) {
            case 24: {
                return new ProvidedInstance();
            }
            case 25: {
                return MainThread.handler;
            }
            default: {
                return MainThread.executor;
            }
        }
    }
}

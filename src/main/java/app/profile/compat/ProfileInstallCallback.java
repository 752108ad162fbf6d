/*
 * One class serves several unrelated callbacks, and each use depends on what its constructor put
 * in target. The focus methods cast target to KlondikeGame, the flag helpers cast it to CardPile,
 * and onResultCode casts it to ProfileInstallReceiver. The no-argument constructor stores a
 * main-looper Handler. A method called on an instance built for another role fails with a
 * ClassCastException. The static helpers check whether a package's single signing certificate
 * matches one of KnownSignatures, and initialize lazily builds the shared instance.
 */
package app.profile.compat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import app.cards.CardPile;
import app.cards.CardUtil;
import app.cards.PileEntry;
import checks.ContextUtils;
import components.ProfileComponents;
import components.ProfileResult;
import app.focus.FocusController;
import app.focus.FocusItem;
import app.focus.FocusStrategy;
import app.game.KlondikeGame;
import app.game.WastePile;
import geometry.CardPoint;
import install.InstallResultListener;

public final class ProfileInstallCallback implements InstallResultListener,
        FocusStrategy {
    public final Object target;

    public static ProfileInstallCallback instance;
    public static ProfileInstallCallback secondaryInstance;

    public ProfileInstallCallback(Context context, int value) {
        // A value of 5 stores the result from the component provider. Any other value stores the
        // application context, as initialize does by passing 0.
        target = value != 5 ? context.getApplicationContext() : (ProfileResult) ProfileComponents.get(context).resultProvider.get();
    }

    public ProfileInstallCallback(KlondikeGame game) {
        target = game;
    }

    public ProfileInstallCallback(Object value) {
        target = value;
    }

    public ProfileInstallCallback() {
        Looper looper = Looper.getMainLooper();
        Handler handler;
        // From API 28 the async handler comes from Handler.createAsync. Earlier versions reach the
        // hidden Handler(Looper, Callback, boolean) constructor through reflection.
        if (Build.VERSION.SDK_INT >= 28) {
            handler = Handler.createAsync(looper);
        } else {
            try {
                Constructor<Handler> ctor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);
                handler = ctor.newInstance(looper, null, true);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                handler = new Handler(looper);
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the constructor are unwrapped. Runtime exceptions and
                // errors are rethrown as they are, and checked causes are wrapped in a
                // RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
        target = handler;
    }

    public static void initialize(Context context) {
        ContextUtils.check(context);
        // The class lock makes the load-then-create step run at most once. Later calls see a
        // non-null instance and do nothing.
        synchronized (ProfileInstallCallback.class) {
            if (instance == null) {
                ProfileStore.load(context);
                instance = new ProfileInstallCallback(context, 0);
            }
        }
    }

    @Override
    public boolean isFocusable(FocusItem item) {
        KlondikeGame game = (KlondikeGame) target;
        // While the game's dpad strategy is in state 2, no pile accepts focus.
        if (game.dpadStrategy != null && game.dpadStrategy.state == 2) {
            return false;
        }

        WastePile pile = (WastePile) item.stack;
        // A pile stays focusable while it holds cards or has recycles left.
        return !pile.isEmpty() || pile.recycles > 0;
    }

    @Override
    public boolean handleEnter(FocusController controller, FocusItem item) {
        WastePile fromPile = (WastePile) item.stack;
        boolean changed = false;
        // Result 2 or 3 is handled below. Any other result leaves the game untouched and returns
        // false without moving focus.
        int action = fromPile.findMove(0, 0,
                true, new CardPoint(0, 0), new ArrayList<>());

        KlondikeGame game = (KlondikeGame) target;
        if (action == 2) {
            CardUtil.cardBack.playClick();
            game.tryAutoMove(null);
            changed = true;
        } else if (action == 3) {
            CardUtil.cardBack.playClick();
            // The 100-point penalty applies only in mode 0 with a draw count of 1; for example, a
            // score of 500 becomes 400.
            if (game.gameMode == 0 && game.drawCount == 1) {
                game.addScore(-100);
            }
            game.tryAutoMove(null);
            changed = true;
        }

        if (changed) {
            // Focus is set again on the same item after a change so the controller refreshes it.
            controller.setFocus(item, true);
        }
        return changed;
    }

    @Override
    public void onEntered(FocusItem item) {
        CardPile pile = item.stack;
        // Entering marks the pile's top entry active through the pile's listener view, and reset
        // clears the same flag.
        pile.getListenerView().setCurrentFlag(true);
    }

    @Override
    public void handleLeft() {}

    @Override
    public void handleRight() {}

    @Override
    public boolean handleUp(FocusItem item) {
        return false;
    }

    @Override
    public boolean handleDown(FocusItem item) {
        return false;
    }

    @Override
    public void reset(FocusItem item) {
        CardPile pile = item.stack;
        pile.getListenerView().setCurrentFlag(false);
    }

    public boolean isCurrentChecked() {
        CardPile pile = (CardPile) target;
        // Targets the top card; for example, a pile of 7 cards gives index 6. An empty pile uses
        // index 0.
        int index = pile.isEmpty() ? 0 : pile.cardCount() - 1;
        PileEntry entry = pile.getEntry(index);
        // A missing entry counts as unchecked.
        return entry != null && entry.active;
    }

    public void setCurrentFlag(boolean flag) {
        CardPile pile = (CardPile) target;
        int index = pile.isEmpty() ? 0 : pile.cardCount() - 1;
        PileEntry entry = pile.getEntry(index);
        // When there is no entry, the call does nothing and no flag is set.
        if (entry != null) {
            entry.active = flag;
        }
    }

    @Override
    public void onResultCode(int resultCode, Object data) {
        boolean isError = false;
        String resultToLog = "";
        // Any code not listed, 9 included, is logged at debug level with an empty message.
        switch (resultCode) {
            case 1:
                resultToLog = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultToLog = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultToLog = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultToLog = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultToLog = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                isError = true;
                resultToLog = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                isError = true;
                resultToLog = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                isError = true;
                resultToLog = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultToLog = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultToLog = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (isError) {
            // Only codes 6, 7 and 8 use the error log, and for those data is cast to the Throwable
            // to attach.
            Log.e("ProfileInstaller", resultToLog, ((Throwable) data));
        } else {
            Log.d("ProfileInstaller", resultToLog);
        }
        ((ProfileInstallReceiver) target).setResultCode(resultCode);
    }

    @Override
    public void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    public static CertificateHash matchSignature(PackageInfo info, CertificateHash... hashes) {
        // A package with no signature array cannot match, so the result is null.
        if (info.signatures == null) {
            return null;
        }
        // A package must have exactly one signature. Zero or several signatures are rejected with
        // the same warning.
        if (info.signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        // The lone signature is wrapped and compared against each candidate in the order given,
        // and the first match is returned.
        CertificateHash candidate = new SignatureBytes(info.signatures[0].toByteArray());
        for (int j = 0; j < hashes.length; j++) {
            if (hashes[j].equals(candidate)) {
                return hashes[j];
            }
        }
        return null;
    }

    public static boolean isGoogleSigned(PackageInfo info) {
        boolean allCertificates;
        // Only these two package names can be limited to the first known certificate. Every other
        // package is checked against all of them.
        if (info != null && ("com.android.vending".equals(info.packageName) || "com.google.android.gms".equals(info.packageName))) {
            // Non-system store packages are only checked against the first known certificate.
            if ((info.applicationInfo == null || (info.applicationInfo.flags & 0x81) == 0)) {
                allCertificates = false;
            } else {
                allCertificates = true;
            }
        } else {
            allCertificates = true;
        }
        // A null package or a null signature array counts as not signed by a known certificate,
        // whichever branch was chosen above.
        if (info == null || info.signatures == null) {
            return false;
        } else {
            CertificateHash knownCert;
            if (allCertificates) {
                knownCert = matchSignature(info, KnownSignatures.KNOWN_CERTIFICATES);
            } else {
                // Restricted packages are matched only against the primary certificate.
                knownCert = matchSignature(info, KnownSignatures.KNOWN_CERTIFICATES[0]);
            }

            if (knownCert != null) {
                return true;
            } else {
                return false;
            }
        }
    }
}

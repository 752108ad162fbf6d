package dialogs;

import android.content.DialogInterface;

import net.garvavex.klondike.KlondikeActivity;

/**
 * Lets the next key press open the television menu again once it is closed.
 */
public final class MenuDismissListener implements DialogInterface.OnDismissListener {
    public final KlondikeActivity activity;

    public MenuDismissListener(KlondikeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.menuOpened = false;
    }
}

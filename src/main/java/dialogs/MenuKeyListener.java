package dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Leaves the television menu's keys to the dialog's own handling.
 */
public final class MenuKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}

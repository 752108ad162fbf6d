/*
 * Routes the television menu dialog's buttons into the activity's own click handler, passing the
 * matching on-screen button so each choice runs the same code as tapping that button.
 */
package dialogs;

import android.content.DialogInterface;

import net.garvavex.klondike.KlondikeActivity;

/**
 * The television menu's buttons: options, start over and undo, as the on-screen menu buttons.
 */
public final class MenuClickListener implements DialogInterface.OnClickListener {
    public final KlondikeActivity activity;

    public MenuClickListener(KlondikeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other which value, such as a list item index, does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.onClick(activity.menuButton);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                activity.onClick(activity.refreshButton);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                activity.onClick(activity.backButton);
                break;
        }
    }
}

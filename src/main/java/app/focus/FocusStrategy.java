/*
 * Per-item callbacks that the controller and finder use to ask whether an item can take focus and
 * to route key presses.
 */
package app.focus;

public interface FocusStrategy {
    void handleLeft();

    void handleRight();

    void onEntered(FocusItem loc);

    boolean handleUp(FocusItem loc);

    boolean handleDown(FocusItem loc);

    void reset(FocusItem loc);

    boolean isFocusable(FocusItem loc);

    boolean handleEnter(FocusController focusController, FocusItem loc);
}

package app.focus;

/**
 * Per-item policy for focusability, entering, resetting, stepping within a pile and activation.
 */
public interface FocusStrategy {
    void onStart();

    void onStop();

    void onEntered(FocusItem loc);

    boolean hasPrevious(FocusItem loc);

    boolean hasNext(FocusItem loc);

    void reset(FocusItem loc);

    boolean isFocusable(FocusItem loc);

    boolean onFocusRequest(FocusController focusController, FocusItem loc);
}

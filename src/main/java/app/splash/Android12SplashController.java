/*
 * Handles the splash on Android 12 and newer. install applies the post-splash theme and registers
 * a hierarchy listener on the decor view, which reacts once the system adds a SplashScreenView.
 * setSplashState stores the new state and puts a fresh variant 1 pre-draw listener on the content
 * view, which holds drawing until the state's mode is 0.
 */
package app.splash;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.window.SplashScreenView;

/**
 * Splash screen handling for Android 12 and newer, where the system adds a SplashScreenView.
 */
public final class Android12SplashController extends SplashScreenBase {
    /**
     * Field initialisers run after the super constructor, so activity is already set here.
     */
    public final HierarchyListener hierarchyListener = new HierarchyListener(this, activity);
    public SplashPreDrawListener preDrawListener;

    public Android12SplashController(Activity activity) {
        super(activity);
    }

    public static void computeInsets(final SplashScreenView splashScreenView) {
        final WindowInsets insets = new WindowInsets.Builder().build();
        final Rect rect = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // the outcome of this check is not used
        if (insets == splashScreenView.getRootView().computeSystemWindowInsets(insets, rect)) {
            rect.isEmpty();
        }
    }

    @Override
    public void install() {
        final Resources.Theme theme = this.activity.getTheme();
        applyPostSplashTheme(theme, new TypedValue());
        ((ViewGroup) this.activity.getWindow().getDecorView()).setOnHierarchyChangeListener(this.hierarchyListener);
    }

    @Override
    public void setSplashState(final SplashState state) {
        this.state = state;
        final View contentView = this.activity.findViewById(android.R.id.content);
        final ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
        final SplashPreDrawListener listener = this.preDrawListener;
        // Removing the previous listener keeps repeated calls from stacking listeners. A dead
        // observer is skipped because ViewTreeObserver throws when used after it has died.
        if (listener != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(listener);
        }
        this.preDrawListener = new SplashPreDrawListener(this, contentView, 1);
        viewTreeObserver.addOnPreDrawListener(this.preDrawListener);
    }
}

/*
 * Decor view listener that waits for the system to add a SplashScreenView. On that child it runs
 * computeInsets and then clears the decor view's hierarchy listener, so later children are
 * ignored. Other children pass through with no effect.
 */
package app.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.window.SplashScreenView;

public final class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    public final Android12SplashController controller;
    public final Activity activity;

    public HierarchyListener(final Android12SplashController controller, final Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public final void onChildViewAdded(final View parent, final View child) {
        if (child instanceof SplashScreenView) {
            final SplashScreenView splashScreenView = (SplashScreenView) child;
            Android12SplashController.computeInsets(splashScreenView);
            ((ViewGroup) this.activity.getWindow().getDecorView()).setOnHierarchyChangeListener(null);
        }
    }

    @Override
    public final void onChildViewRemoved(final View parent, final View child) {
    }
}

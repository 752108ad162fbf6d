/*
 * Pre-draw listener that gates drawing on a splash state. On each pass it reads the splash's
 * current state, so a later setSplashState takes effect without re-registering. Mode 0 removes the
 * listener and lets the frame draw; any other mode returns false, which cancels that drawing pass.
 * The default case, used for variant 1, requires splash to be an Android12SplashController, while
 * variant 0 accepts any SplashScreenBase.
 */
package app.splash;

import android.view.View;
import android.view.ViewTreeObserver;

import net.garvavex.apps4bro.SplashActivity;

public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int variant;
    public final SplashScreenBase splash;
    public final View view;

    public SplashPreDrawListener(final SplashScreenBase splash, final View view, final int variant) {
        this.variant = variant;
        this.splash = splash;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        boolean proceed = true;
        switch (this.variant) {
            default: {
                // Both casts throw ClassCastException if the splash or its state is of another
                // type.
                final SplashState splashState = (SplashState) ((Android12SplashController) this.splash).state;
                switch (splashState.mode) {
                    case 0: {
                        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
                        break;
                    }
                    default: {
                        int current = SplashActivity.state;
                        proceed = false;
                        break;
                    }
                }
                return proceed;
            }
            case 0: {
                final SplashState splashState = (SplashState) this.splash.state;
                switch (splashState.mode) {
                    case 0: {
                        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
                        break;
                    }
                    default: {
                        int current = SplashActivity.state;
                        proceed = false;
                        break;
                    }
                }
                return proceed;
            }
        }
    }
}

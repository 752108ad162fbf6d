/*
 * Immutable splash condition; pre-draw listeners let drawing proceed only when mode is 0.
 */
package app.splash;

public final class SplashState implements SplashCondition {
    public final int mode;

    public SplashState(final int mode) {
        this.mode = mode;
    }
}

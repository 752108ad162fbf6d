package checks;

import android.content.Context;

/**
 * Stand-in for the library's argument check that ProfileInstallCallback.initialize runs first.
 */
public final class ContextUtils {
    private ContextUtils() {
    }

    public static Context check(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return context;
    }
}

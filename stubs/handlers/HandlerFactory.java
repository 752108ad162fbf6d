package handlers;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the library's handler helper: an asynchronous handler from the platform (API 28+).
 */
public final class HandlerFactory {
    private HandlerFactory() {
    }

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}

package components;

import android.content.Context;

import java.util.function.Supplier;

/**
 * Stand-in for the library's per-application component holder: get(context) gives the holder of
 * that application, whose resultProvider hands out one ProfileResult.
 */
public final class ProfileComponents {
    private static ProfileComponents instance;

    public final Supplier<ProfileResult> resultProvider;

    private ProfileComponents() {
        ProfileResult result = new ProfileResult();
        resultProvider = () -> result;
    }

    public static synchronized ProfileComponents get(Context context) {
        if (instance == null) {
            instance = new ProfileComponents();
        }
        return instance;
    }
}

/*
 * Holds one process-wide AtomicBoolean flag that other code shares through a static field.
 */
package app.profile.compat;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AtomicFlags {
    public static final AtomicBoolean sTracingEnabled;

    static {
        // Created in the static initializer, so the flag starts false.
        sTracingEnabled = new AtomicBoolean();
    }
}

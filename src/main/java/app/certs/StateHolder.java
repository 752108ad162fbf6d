/*
 * Holds process-wide static state: a counter, a flag and a shared lock object.
 */
package app.certs;

public abstract class StateHolder {

    public static int counter = 0;
    public static boolean flag;
    public static final Object LOCK = new Object();
}

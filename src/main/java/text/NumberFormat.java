/*
 * Builds display text by joining a prefix to a decimal integer.
 */
package text;

public final class NumberFormat {
    private NumberFormat() {
    }

    public static String concat(String prefix, int value) {
        return prefix + value;
    }
}

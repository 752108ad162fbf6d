/*
 * Immutable integer direction vector with four axis constants, each of length 1. length() computes
 * the Euclidean norm on first use and caches it in the two mutable fields.
 */
package app.focus;

public final class Direction {
    public static final Direction LEFT = new Direction(-1, 0);
    public static final Direction RIGHT = new Direction(1, 0);
    public static final Direction UP = new Direction(0, -1);
    public static final Direction DOWN = new Direction(0, 1);
    public final int dx;
    public final int dy;
    public boolean lengthCached;
    public double cachedLength;

    public Direction(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public final double length() {
        // The cache is filled once per instance; for a vector (3,4) the stored length is 5.0.
        if (!this.lengthCached) {
            this.cachedLength = Math.sqrt(this.dy * this.dy + this.dx * this.dx);
            this.lengthCached = true;
        }

        return this.cachedLength;
    }

    @Override
    public final String toString() {
        return "{" + this.dx + ":" + this.dy + "}";
    }

}

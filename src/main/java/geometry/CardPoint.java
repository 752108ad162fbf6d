package geometry;

/**
 * A point on the table, changed in place by the drag and focus code.
 */
public final class CardPoint {
    public int x;
    public int y;

    public CardPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

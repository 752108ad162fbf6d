package geometry;

/**
 * A rectangle on the table: its top-left corner, width and height.
 */
public final class CardBounds {
    public static final CardBounds EMPTY = new CardBounds(0, 0, 0, 0);

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public CardBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

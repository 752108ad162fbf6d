package sprites;

import android.graphics.Bitmap;

/**
 * One loaded card image, scaled to the table's card width.
 */
public final class CardImage {
    public final Bitmap image;

    public CardImage(Bitmap image) {
        this.image = image;
    }
}

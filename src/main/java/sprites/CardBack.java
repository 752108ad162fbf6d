package sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;

import app.cards.CardHost;
import app.cards.CardUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the card images by id and draws them, and plays the click after a move or deal. The newest
 * instance is the one CardUtil.cardBack hands to the piles and actions.
 */
public final class CardBack {
    public final SparseArray<CardImage> images = new SparseArray<CardImage>();
    public SoundPool soundPool;
    public CardHost callback;
    public int requestedWidth;
    public boolean loaded;
    public String deckType;
    public int cardWidth;
    public int cardHeight;

    public CardBack() {
        CardUtil.cardBack = this;
    }

    /**
     * Decodes the asset and scales it to width, keeping its aspect ratio.
     */
    public void loadImage(int id, Context context, String path, int width) {
        try (InputStream in = context.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int height = bitmap.getHeight() * width / bitmap.getWidth();
            images.put(id, new CardImage(Bitmap.createScaledBitmap(bitmap, width, height, true)));
        } catch (IOException e) {
            Log.e("Solitaires", "Cannot load " + path, e);
        }
    }

    public void draw(int id, Canvas canvas, int x, int y) {
        CardImage card = images.get(id);
        if (card != null) {
            canvas.drawBitmap(card.image, x, y, null);
        }
    }

    public void playClick() {
        if (soundPool != null) {
            // The click is the pool's only sound, so SoundPool.load gave it id 1.
            soundPool.play(1, 1f, 1f, 0, 0, 1f);
        }
    }
}

/*
 * Builds and caches bitmaps for card faces, card backs and special markers. Each image is read
 * from the app's assets, scaled to a requested width and drawn onto a black-bordered white rounded
 * rectangle. Bitmaps are stored by integer id, together with their asset filename. init must run
 * first: it sets the sound player and context, rebuilds the cache when the width or hd flag
 * changes, and records the card size. drawCard then looks up an id, reloads a bitmap that has gone
 * unusable, and blits it onto the Android Canvas it is given.
 */
package net.garvavex.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;

import net.garvavex.solitaire.game.CardHelper;

public class AndroidCardHelper extends CardHelper {
    @Override
    public int getCardWidth() {
        // Holds the width recorded by the last init that reloaded the cache, and 0 before any
        // reload.
        return m_cardWidth;
    }

    @Override
    public int getCardHeight() {
        return m_cardHeight;
    }


    /**
     * Pairs a cached bitmap with its asset filename so that drawCard can rebuild the bitmap from
     * the file.
     */
    private class Pair<T,K> {
        public final T first;
        public final K second;
        public Pair(T f, K s){
            first = f;
            second = s;
        }
    }

    /**
     * Starts at 0, and m_useHd starts false, so the first init loads images unless it is passed
     * width 0 and hd false.
     */
    private int m_targetWidth;
    private boolean m_useHd;
    private MediaPlayer m_soundPlayer;
    /**
     * Keyed by the same int ids that drawCard receives, and SparseArray keeps those keys unboxed.
     */
    private final SparseArray<Pair<Bitmap, String>> m_cards = new SparseArray<Pair<Bitmap, String>>();

    private int m_cardHeight;
    private int m_cardWidth;

    /**
     * Kept so drawCard can reopen assets after init has returned.
     */
    private Context m_context;

    public AndroidCardHelper(){
        // Stores this object in the inherited Instance field, so the most recently constructed
        // helper is the one placed there.
        Instance = this;
    }

    public void init(Context context, int width, boolean hd, MediaPlayer soundPlayer){
        // The player and context are replaced on every call, even when the bitmaps are not
        // reloaded.
        m_soundPlayer = soundPlayer;
        m_context = context; //keep a reference

        // A repeated call with the same width and hd flag keeps the existing bitmaps untouched.
        if(m_targetWidth != width || m_useHd != hd) {
            long start = System.currentTimeMillis();
            m_useHd = hd;
            m_targetWidth = width;

            // Emptied first so no bitmap of the old width survives the reload.
            m_cards.clear();

            String dirname = "images/";
            // Each call decodes one asset, scales it to width and stores it under its id. The size
            // lookup after this block needs id 194 to be among them.
            loadBitmap(194, context, dirname + "c2.png", width);
            loadBitmap(195, context, dirname + "c3.png", width);
            loadBitmap(196, context, dirname + "c4.png", width);
            loadBitmap(197, context, dirname + "c5.png", width);
            loadBitmap(198, context, dirname + "c6.png", width);
            loadBitmap(199, context, dirname + "c7.png", width);
            loadBitmap(200, context, dirname + "c8.png", width);
            loadBitmap(201, context, dirname + "c9.png", width);
            loadBitmap(202, context, dirname + "ct.png", width);
            loadBitmap(193, context, dirname + "ca.png", width);
            loadBitmap(203, context, dirname + "cj.png", width);
            loadBitmap(205, context, dirname + "ck.png", width);
            loadBitmap(204, context, dirname + "cq.png", width);

            loadBitmap(210, context, dirname + "d2.png", width);
            loadBitmap(211, context, dirname + "d3.png", width);
            loadBitmap(212, context, dirname + "d4.png", width);
            loadBitmap(213, context, dirname + "d5.png", width);
            loadBitmap(214, context, dirname + "d6.png", width);
            loadBitmap(215, context, dirname + "d7.png", width);
            loadBitmap(216, context, dirname + "d8.png", width);
            loadBitmap(217, context, dirname + "d9.png", width);
            loadBitmap(218, context, dirname + "dt.png", width);
            loadBitmap(209, context, dirname + "da.png", width);
            loadBitmap(219, context, dirname + "dj.png", width);
            loadBitmap(221, context, dirname + "dk.png", width);
            loadBitmap(220, context, dirname + "dq.png", width);

            loadBitmap(226, context, dirname + "h2.png", width);
            loadBitmap(227, context, dirname + "h3.png", width);
            loadBitmap(228, context, dirname + "h4.png", width);
            loadBitmap(229, context, dirname + "h5.png", width);
            loadBitmap(230, context, dirname + "h6.png", width);
            loadBitmap(231, context, dirname + "h7.png", width);
            loadBitmap(232, context, dirname + "h8.png", width);
            loadBitmap(233, context, dirname + "h9.png", width);
            loadBitmap(234, context, dirname + "ht.png", width);
            loadBitmap(225, context, dirname + "ha.png", width);
            loadBitmap(235, context, dirname + "hj.png", width);
            loadBitmap(237, context, dirname + "hk.png", width);
            loadBitmap(236, context, dirname + "hq.png", width);

            loadBitmap(242, context, dirname + "s2.png", width);
            loadBitmap(243, context, dirname + "s3.png", width);
            loadBitmap(244, context, dirname + "s4.png", width);
            loadBitmap(245, context, dirname + "s5.png", width);
            loadBitmap(246, context, dirname + "s6.png", width);
            loadBitmap(247, context, dirname + "s7.png", width);
            loadBitmap(248, context, dirname + "s8.png", width);
            loadBitmap(249, context, dirname + "s9.png", width);
            loadBitmap(250, context, dirname + "st.png", width);
            loadBitmap(241, context, dirname + "sa.png", width);
            loadBitmap(251, context, dirname + "sj.png", width);
            loadBitmap(253, context, dirname + "sk.png", width);
            loadBitmap(252, context, dirname + "sq.png", width);

            // These calls pass isExact true, and their pixel format still comes from isCard in
            // loadBitmap.
            loadBitmap(SPECIAL_STACK, context, dirname + "stack.png", width, true);
            loadBitmap(SPECIAL_FLIP, context, dirname + "flip.png", width, true);
            loadBitmap(SPECIAL_NOFLIP, context, dirname + "noflip.png", width, true);

            loadBitmap(BACK_BEACH, context, dirname + "back_beach.png", width);

            // Logs the elapsed reload time in milliseconds.
            Log.d("Solitaire", "All finished in " + (System.currentTimeMillis() - start));

            // card dimensions are taken from the two of clubs
            Bitmap card = m_cards.get(194).first;
            m_cardHeight = card.getHeight();
            m_cardWidth = card.getWidth();
        }

    }

    public Bitmap loadBitmap(int id, Context context, String filename, int width){
        // Delegates with isExact set to false.
        return loadBitmap(id, context, filename, width, false);
    }
    public Bitmap loadBitmap(int id, Context context, String filename, int width, boolean isExact){
        Bitmap asset;

        try {
            // If the asset can't be opened, the method returns null and caches nothing for this
            // id.
            InputStream stream = context.getResources().getAssets().open(filename);
            asset = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Height keeps the asset's aspect ratio and is computed with integer math. For example, a
        // 73x97 asset at width 146 gives 97*146/73 = 194.
        int bW = width, bH = asset.getHeight() * width / asset.getWidth();
        // Ids accepted by isCard get ARGB_4444, which uses half the memory of the ARGB_8888 used
        // for all other ids.
        Bitmap cardBitmap = Bitmap.createBitmap(bW, bH, isCard(id) ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cardBitmap);

        Paint bPaint = new Paint();
        bPaint.setAntiAlias(true);
        bPaint.setFilterBitmap(true);
        bPaint.setStyle(Paint.Style.FILL);

        Paint cPaint = new Paint();
        cPaint.setFilterBitmap(true);
        cPaint.setDither(true);

        // Clears to transparent, so the pixels outside the rounded corners stay see-through.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // border and corner radii are scaled relative to a 73px wide card
        float scale = (float)bW / 73;

        bPaint.setColor(0xff000000);
        // The black shape fills the whole bitmap. The white one drawn next is inset by scale on
        // every side, which leaves a black border scale px wide.
        canvas.drawRoundRect(new RectF(0, 0, bW, bH), 3*scale, 3*scale, bPaint);

        bPaint.setColor(0xffffffff);
        canvas.drawRoundRect(new RectF(scale, scale, bW - scale, bH - scale), 2.25f * scale, 2.25f * scale, bPaint);

        // Stretches the whole asset over the full bitmap, on top of the border, and filtering
        // smooths that resize.
        canvas.drawBitmap(asset, null, new Rect(0, 0, bW, bH), cPaint);

        // put replaces any earlier entry for the id, which is how a reload from drawCard takes
        // effect.
        m_cards.put(id, new Pair<Bitmap, String>(cardBitmap, filename));

        return cardBitmap;
    }

    @Override
    public void playSound() {
        // Without a player from init, the call does nothing.
        if(m_soundPlayer != null)
            m_soundPlayer.start();
    }

    /**
     * Filtering, dither and anti-aliasing are off because bitmaps are already at their final size
     * and are drawn unscaled.
     */
    private final static Paint s_bitmapPaint = new Paint();
    static {
        s_bitmapPaint.setFilterBitmap(false);
        s_bitmapPaint.setDither(false);
        s_bitmapPaint.setAntiAlias(false);
    }

    /**
     * canvas must be a Canvas; it is cast without a check. Ids missing from the cache are only
     * logged.
     */
    @Override
    public void drawCard(int card, Object canvas, int x, int y) {
        // An id that was never loaded, or whose asset failed to open, has no entry here.
        Pair<Bitmap, String> entry = m_cards.get(card);
        if(entry == null) {
            Log.e("Solitaire", "Asked to draw invalid card " + card);
        } else {
            Bitmap bitmap = entry.first;
            // A recycled or zero-width bitmap can't be drawn, so it is rebuilt from its stored
            // filename.
            if(bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0) {
                Log.d("Solitaire","Recrating bitmap for card " + card);
                // Uses the width and context from the last init. The new bitmap also replaces the
                // cache entry.
                bitmap = loadBitmap(card, m_context, entry.second, m_targetWidth);
            }

            ((Canvas)canvas).drawBitmap(bitmap, x, y, s_bitmapPaint);
        }
    }
}

/*
 * Models one pile as a list of card codes, bottom to top, plus a list of PileEntry slots that
 * always holds one more item than there are cards: slot 0 exists even when the pile is empty, and
 * each pushed card adds a slot for its position. pushCard and popCards are the only calls that
 * change both lists together, and clear resets both. Subclasses supply layout, drawing and move
 * rules through the abstract methods. describe and deserialize write and read the score and cards
 * as one comma-separated string.
 */
package app.cards;

import android.graphics.Canvas;

import app.focus.FocusItem;
import app.focus.FocusStrategy;
import app.profile.compat.ProfileInstallCallback;

import geometry.CardBounds;
import geometry.CardPoint;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CardPile {

    public final String name;
    /**
     * Card codes from bottom to top; the last element is the top card, which popCards removes
     * first.
     */
    public final ArrayList<Integer> cards;
    /**
     * Slot entries; entry k holds index k, and its size stays cards.size() + 1.
     */
    public final ArrayList entries;
    public final CardBounds bounds;

    public ProfileInstallCallback listener;
    public FocusItem state;
    /**
     * Written first by describe, read back by deserialize and reset to zero by clear.
     */
    public int score;

    public CardPile(int x, int y, int width, int height) {
        name = "";
        cards = new ArrayList<Integer>();
        entries = new ArrayList();
        entries.add(new PileEntry(this, 0));
        bounds = new CardBounds(x, y, width, height);
    }

    public final void pushCard(int card) {
        cards.add(Integer.valueOf(card));
        // Adding after the card means the new entry's index equals the new card count; e.g. the
        // first push adds entry 1 beside the initial entry 0.
        entries.add(new PileEntry(this, cards.size()));
    }

    public final void pushCards(int[] cards) {
        for (int i = 0; i < cards.length; i++) pushCard(cards[i]);
    }

    public boolean canDragFrom(int index) {
        return false;
    }

    /**
     * Cards are listed bottom to top and are checked against the pile's top in reverse; e.g. for a
     * pile ending 5,6,7, popCards({6,7}) removes 7 and then 6.
     */
    public final void popCards(int[] cards) {
        ArrayList arrayList = this.cards;
        if (arrayList.size() < cards.length) throw new AssertionError(this + " doesn't contain these cards: " + CardUtil.cardNames(cards));
        for (int i = cards.length - 1; i >= 0; i--) {
            int last = arrayList.size() - 1;
            int found = ((Integer) arrayList.get(last)).intValue();
            // Cards already removed before a mismatch are not put back.
            if (found != cards[i]) throw new AssertionError(this + " doesn't contain this card: " + CardUtil.cardNames(cards));
            arrayList.remove(last);
            ((PileEntry) entries.get(last)).active = false;
            entries.remove(last+1);
        }
    }

    public final void clear() {
        cards.clear();
        entries.clear();
        // Restores the single empty-pile slot, so the entries invariant holds after clearing.
        entries.add(new PileEntry(this, 0));
        score = 0;
    }

    /**
     * Takes the top-left corner of the subclass's bounds for that card index.
     */
    public final CardPoint getCardPoint(int index) {
        CardBounds bounds = getCardBounds(index);
        return new CardPoint(bounds.x, bounds.y);
    }

    public final int cardCount() {
        return cards.size();
    }

    public final int entryCount() {
        return entries.size();
    }

    public abstract CardBounds drawPile(Canvas canvas);

    public abstract CardBounds getCardBounds(int cardIndex);

    public abstract boolean canMove(int[] cards);

    public abstract int findMove(int x, int y, boolean tryMoveRequest, CardPoint out_info, ArrayList<Integer> hints);

    public abstract int getTopCard();

    @Override
    public final String toString() {
        if (name != null && name.length() > 0) return name;
        return super.toString();
    }

    /**
     * Result is "score,card,card..." with decimal codes, and when pile is this the given cards are
     * appended as if already pushed; e.g. score 3 with one card 0xC1 gives "3,193".
     */
    public String describe(CardPile pile, int[] cards) {
        final StringBuilder builder = new StringBuilder(4 * (this.cards.size() + 1 + (cards == null ? 0 : cards.length)));
        builder.append(score).append(',');
        Iterator iterator = this.cards.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next()).append(',');
        }
        if (pile == this) for (int card : cards) builder.append(Integer.valueOf(card)).append(',');
        // The score is always appended, so at least one trailing comma exists to trim.
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * Pushes onto the current cards without clearing them, and returns the new card count; null or
     * empty data changes nothing and returns 0.
     */
    public int deserialize(final String data) {
        if (data == null || data.length() == 0) return 0;
        String[] rawData = data.split(",");
        score = Integer.parseInt(rawData[0]);
        for (int i = 1; i < rawData.length; i++) pushCard(Integer.parseInt(rawData[i]));
        return cards.size();
    }

    public final FocusItem getStateView() {
        if (state == null) state = new FocusItem(this);
        return state;
    }

    /**
     * Creates the focus item on first use, as getStateView does, and sets its strategy to
     * listener.
     */
    public final FocusItem setStateListener(FocusStrategy listener) {
        if (state == null) (state = new FocusItem(this)).strategy = listener;
        else if (state.strategy != listener) state.strategy = listener;
        return state;
    }

    public abstract int getSlotOf(int y);

    public final PileEntry getEntry(int index) {
        // Out-of-range indexes give null rather than an exception.
        if (index >= 0 && index < entries.size()) return (PileEntry) entries.get(index);
        return null;
    }

    public final ProfileInstallCallback getListenerView() {
        if (listener == null) listener = new ProfileInstallCallback(this);
        return listener;
    }

    /**
     * Edges count as inside; e.g. x 0 and width 100 accept x from 0 to 100.
     */
    public final boolean containsPoint(int x, int y) {
        return x >= bounds.x && x <= bounds.x + bounds.width &&
            y >= bounds.y && y <= bounds.y + bounds.height;
    }

    public final boolean isEmpty() {
        return cards.size() == 0;
    }
}

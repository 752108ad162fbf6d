package app.move;

import android.graphics.Canvas;

import app.cards.CardPile;
import app.cards.CardUtil;
import app.cards.ViewNode;
import geometry.CardBounds;
import geometry.CardPoint;

/**
 * Adds a slide animation to MoveCardsAction. Before it runs, and while not executed, the cards are
 * drawn at midPoint. Redo slides them from there, or from the source pile's top slot, to the
 * target's next free slot; undo slides them back. Once the slide is finished, onRedo and onUndo
 * apply the pile changes through the parent class.
 */
public final class TwoPileMoveAction extends MoveCardsAction {
    public final int cardSpacing;
    public final int speed;
    public CardPoint midPoint;
    public SlideAction slide;

    /**
     * Initialize a new instance of the TwoPileMoveAction class.
     */
    public TwoPileMoveAction(ViewNode board, int[] cards, CardPile from, CardPile to, int speed, int cardSpacing, boolean executed) {
        super(board, cards, from, to, executed);

        this.speed = speed;
        this.cardSpacing = cardSpacing;
    }

    @Override
    public boolean isActive() {
        if (slide != null && slide.isActive())
            return true;

        // A fresh move stays visible at its drop point until redo builds the slide.
        return (state == 0 || state == 1 || state == 2) && !executed;
    }

    @Override
    public CardBounds draw(Canvas gc) {
        if (slide != null)
            return slide.render(gc);

        if ((state == 2 || state == 1) && !executed) {
            int x = midPoint.x;
            int y = midPoint.y;

            for (int i = 0; i < cards.length; ++i) {
                CardUtil.cardBack.draw(cards[i], gc, x, y);
                y += cardSpacing;
            }
        }
        return CardBounds.EMPTY;
    }

    @Override
    public void onRedo() {
        // When finish runs the action without ticks, this completes the slide at once; clearing it
        // then stops the slide from being drawn.
        slide.finish();
        slide = null;
        super.onRedo();
    }

    @Override
    public void onUndo() {
        slide.finish();
        slide = null;
        super.onUndo();
    }

    @Override
    public boolean stepRedo(long passed) {
        return slide.process();
    }

    @Override
    public boolean stepUndo(long passed) {
        return slide.process();
    }

    @Override
    public void beginRedo() {
        // The parent pops the cards from the source first, so the size below is the slot the first
        // moved card left: 5 cards minus 2 moved gives slot 3.
        super.beginRedo();

        if (executed)
            midPoint = fromPile.getCardPoint(fromPile.cards.size());

        // The cards are pushed only in onRedo, so this is the next free slot on the target.
        CardPoint end = toPile.getCardPoint(toPile.cards.size());
        slide = new SlideAction(cards, midPoint, end, speed, cardSpacing);
        slide.state = 1;
    }

    @Override
    public void beginUndo() {
        // The target is popped first, so end is the slot where the moved cards sat on the target.
        super.beginUndo();

        CardPoint start = fromPile.getCardPoint(fromPile.cards.size());
        CardPoint end = toPile.getCardPoint(toPile.cards.size());

        // Keeps midPoint at the undo slide's start point.
        midPoint = end;
        slide = new SlideAction(cards, end, start, speed, cardSpacing);
        slide.state = 1;
    }

    @Override
    public boolean isDrawn() {
        if (slide != null && slide.isActive() && slide.isDrawn())
            return true;

        // Counts as drawn while the cards still wait at the drop point.
        if ((state == 0 || state == 1 || state == 2) && !executed)
            return true;

        return super.isDrawn();
    }

}

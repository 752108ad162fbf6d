/*
 * Animates a dropped stack of cards from the drop point to the next free slot of the target pile,
 * then pushes them onto it through CardStackAction.onRedo. The slide is built only when redo
 * begins, so nothing is drawn before then. It is never reversible and is never recorded in
 * history.
 */
package app.move;

import android.graphics.Canvas;

import app.cards.CardPile;
import app.cards.ViewNode;
import geometry.CardBounds;
import geometry.CardPoint;

public final class CardDragAction extends CardStackAction {
    public final CardPoint startPoint;
    public final CardPoint endPoint;
    public final int speed;
    public final int spacing;
    public SlideAction slide;

    /**
     * Initialize a new instance of the CardDragAction class.
     */
    public CardDragAction(ViewNode board, int[] cards, CardPile pile, CardPoint start, int speed, int spacing) {
        super(board, cards, pile);

        startPoint = start;
        this.speed = speed;
        this.spacing = spacing;
        // Fixed at construction as the slot just past the pile's current top card; later changes
        // to the pile do not move it.
        endPoint = pile.getCardPoint(pile.cards.size());
    }

    @Override
    public boolean isActive() {
        return slide != null && slide.isActive();
    }

    @Override
    public CardBounds draw(Canvas gc) {
        if (slide != null)
            return slide.render(gc);

        return CardBounds.EMPTY;
    }

    @Override
    public boolean stepRedo(long passed) {
        // Delegates to the slide, which measures its own elapsed time, so passed is not used here.
        return slide.process();
    }

    @Override
    public void beginRedo() {
        slide = new SlideAction(cards, startPoint, endPoint, speed, spacing);
        // Set straight to pending so the first slide.process call starts the slide.
        slide.state = 1;
    }

    @Override
    public boolean isDrawn() {
        if (slide != null && slide.isActive() && slide.isDrawn())
            return true;

        return super.isDrawn();
    }
}

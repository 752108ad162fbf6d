/*
 * Holds the state of one touch-driven card move: the touch points, the source and target piles,
 * the cards being carried, and the action that results.
 */
package app.move;

import app.action.Action;
import app.cards.CardPile;
import app.cards.CardUtil;
import factory.MoveFactory;
import geometry.CardPoint;

public final class CardMoveBuilder {
    public final MoveFactory factory;
    public final int dragThreshold;
    public final int stepSize;
    public CardPoint touchPos;
    public CardPoint downPos;
    public CardPoint grabOffset;
    public CardPile fromPile;
    public int[] cards;
    public CardPile toPile;
    public boolean moved;
    public Action action;

    /**
     * Initialize a new instance of the CardMoveBuilder class.
     */
    public CardMoveBuilder(MoveFactory factory, int stepSize) {
        this.factory = factory;
        this.stepSize = stepSize;
        moved = false;
        // Integer square of a third of the card width: for a width of 90, 8100 / 9 = 900.
        dragThreshold = CardUtil.cardBack.cardWidth * CardUtil.cardBack.cardWidth / 9;
    }
}

package app.move;

import app.cards.CardPile;
import app.cards.ViewNode;
import factory.MoveFactory;
import app.game.WastePile2;
import geometry.CardPoint;

/**
 * Builds the drop and move actions, all sharing one slide speed and card spacing.
 */
public final class CardMoveFactory extends MoveFactory {

    public final int speed;
    public final int spacing;

    /**
     * Initialize a new instance of the CardMoveFactory class.
     */
    public CardMoveFactory(ViewNode board, int speed, int spacing) {
        super(4, board);
        this.speed = speed;
        this.spacing = spacing;
    }

    @Override
    public CardStackAction createStackAction(int[] cards, CardPile pile, CardPoint startPos) {
        return new CardDragAction((ViewNode) board, cards, pile, startPos, speed, spacing);
    }

    @Override
    public MoveCardsAction createTwoPile(int[] cards, CardPile fromPile, CardPile toPile, CardPoint startPos) {
        TwoPileMoveAction action = new TwoPileMoveAction((ViewNode) board, cards, fromPile, toPile, speed, spacing, false);
        // executed is false, so beginRedo does not pop the cards from fromPile, and the slide
        // starts at the drop position.
        action.midPoint = startPos;
        return action;
    }

    @Override
    public MoveCardsAction createWaste(int[] cards, CardPile stack, WastePile2 waste) {
        // executed is true, so beginRedo pops the cards from the stack and the slide starts at the
        // stack's top slot.
        return new TwoPileMoveAction((ViewNode) board, cards, stack, waste, speed, spacing, true);
    }
}

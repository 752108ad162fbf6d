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
    public CardStackAction createStackAction(int[] cards, CardPile pile, CardPoint dropPoint) {
        return new CardDragAction(board, cards, pile, dropPoint, speed, spacing);
    }

    @Override
    public MoveCardsAction createTwoPile(int[] cards, CardPile fromPile, CardPile toPile, CardPoint dropPoint) {
        TwoPileMoveAction action = new TwoPileMoveAction(board, cards, fromPile, toPile, speed, spacing, false);
        // executed is false, so beginRedo does not pop the cards from fromPile, and the slide
        // starts at the drop position.
        action.midPoint = dropPoint;
        return action;
    }

    @Override
    public MoveCardsAction createWaste(int[] cards, CardPile fromPile, WastePile2 foundation) {
        // executed is true, so beginRedo pops the cards from fromPile and the slide starts at its
        // top slot.
        return new TwoPileMoveAction(board, cards, fromPile, foundation, speed, spacing, true);
    }
}

package factory;

import app.cards.CardPile;
import app.cards.ViewNode;
import app.game.WastePile2;
import app.move.CardStackAction;
import app.move.MoveCardsAction;
import geometry.CardPoint;

/**
 * Builds the actions of the moves, without animation; CardMoveFactory slides them instead.
 */
public class MoveFactory {
    public final ViewNode board;

    public MoveFactory(int kind, ViewNode board) {
        this.board = board;
    }

    /**
     * Puts lifted cards back onto a pile.
     */
    public CardStackAction createStackAction(int[] cards, CardPile pile, CardPoint dropPoint) {
        return new CardStackAction(board, cards, pile);
    }

    /**
     * Moves cards already lifted from fromPile onto toPile.
     */
    public MoveCardsAction createTwoPile(int[] cards, CardPile fromPile, CardPile toPile, CardPoint dropPoint) {
        return new MoveCardsAction(board, cards, fromPile, toPile, false);
    }

    /**
     * Moves a card still on its pile to a foundation.
     */
    public MoveCardsAction createWaste(int[] cards, CardPile fromPile, WastePile2 foundation) {
        return new MoveCardsAction(board, cards, fromPile, foundation, true);
    }
}

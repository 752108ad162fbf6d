/*
 * One-way action that pushes cards onto a pile and moves focus to that pile. It is built as
 * non-reversible, so canRecord is false and the manager never records it, and every undo method
 * throws. With no animation of its own, one process tick finishes it.
 */
package app.move;

import app.action.Action;
import app.cards.CardPile;
import app.cards.ViewNode;
import app.focus.FocusController;
import app.game.KlondikeGame;

public class CardStackAction extends Action {

    public final int[] cards;
    public final CardPile pile;
    public final ViewNode board;

    /**
     * Initialize a new instance of the CardStackAction class.
     */
    public CardStackAction(ViewNode board, int[] cards, CardPile pile) {
        super(false);

        this.board = board;
        this.cards = cards;
        this.pile = pile;
    }

    @Override
    public final void onRedo() {
        pile.pushCards(cards);
        // The board must be a KlondikeGame; any other node fails this cast.
        FocusController helper = ((KlondikeGame) board).focusController;
        if (helper != null) helper.setFocus(pile.getStateView(), false);
    }

    @Override
    public final void onUndo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean stepRedo(long passed) {
        return true;
    }

    @Override
    public final boolean stepUndo(long passed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beginRedo() {
    }

    @Override
    public final void beginUndo() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Reversible move of cards between two piles, with the game updates that follow. beginRedo and
 * beginUndo remove the cards from the pile they leave, and onRedo and onUndo push them onto the
 * other pile. They also play a click, move focus, store this action as game.undoState, adjust the
 * score for the game mode and, on redo, check for a win.
 */
package app.move;

import app.action.Action;
import app.cards.CardPile;
import app.cards.CardUtil;
import app.cards.ViewNode;
import app.focus.FocusController;
import app.game.FannedStack;
import app.game.FoundationPile;
import app.game.KlondikeGame;
import app.game.WastePile2;

public class MoveCardsAction extends Action {
    public final CardPile fromPile;
    public final CardPile toPile;
    public final ViewNode board;
    public boolean executed;
    public boolean clamped;

    public final int[] cards;
    /**
     * Source pile score saved at the start of redo and restored by undo; -1 when nothing is saved.
     */
    public int savedIndex = -1;

    public MoveCardsAction(ViewNode board, int[] cards, CardPile fromPile, CardPile toPile, boolean executed) {
        super(true);

        this.board = board;

        this.cards = cards;
        this.fromPile = fromPile;
        this.toPile = toPile;
        // When false, beginRedo leaves the source pile untouched. onRedo and onUndo set it to
        // true, so every later redo or undo pops the cards before pushing them.
        this.executed = executed;
    }

    @Override
    public void onRedo() {

        boolean clamp = false;
        CardPile from = fromPile;
        CardPile to = toPile;
        // Runs after beginRedo has popped the cards: a source of 5 cards with score 4 that loses 2
        // cards has 3 left, so the score becomes 2 and clamped is set.
        if (from.score >= from.cards.size() && from.cards.size() > 0) {
            from.score = from.cards.size() - 1;
            clamp = true;
        }

        clamped = clamp;

        to.pushCards(cards);
        executed = true;
        KlondikeGame game = (KlondikeGame) board;
        CardUtil.cardBack.playClick();

        FocusController helper = game.focusController;
        if (helper != null) helper.setFocus(to.getStateView(), true);
        game.undoState = this;

        int mode = game.gameMode;
        // In mode 0, moving onto a WastePile2 adds 10, leaving one subtracts 15, leaving a
        // FoundationPile adds 5, and a clamped FannedStack source adds 5; mode 1 only gives +5 and
        // -5 for the WastePile2 cases.
        if (to instanceof WastePile2) {
            if (mode == 0)
                game.addScore(10);
            else if (mode == 1)
                game.addScore(5);
        }
        if (from instanceof WastePile2) {
            if (mode == 0)
                game.addScore(-15);
            else if (mode == 1)
                game.addScore(-5);
        }
        if (mode == 0 && from instanceof FoundationPile) {
            game.addScore(5);
        }
        if (clamped) {
            if (mode == 0 && from instanceof FannedStack)
                game.addScore(5);
        }

        game.checkWin();

        game.checkWin();


    }

    @Override
    public void onUndo() {

        CardPile from = fromPile;
        CardPile to = toPile;
        // Same clamp on the target pile, which beginUndo has just popped; it is not recorded.
        if (to.score >= to.cards.size() && to.cards.size() > 0)
            to.score = to.cards.size() - 1;

        from.pushCards(cards);
        executed = true;

        // Puts back the source score saved by the last beginRedo, undoing any clamp.
        if (savedIndex != -1) {
            from.score = savedIndex;
            savedIndex = -1;
        }

        KlondikeGame game = (KlondikeGame) board;
        CardUtil.cardBack.playClick();

        FocusController helper = game.focusController;
        if (helper != null) helper.setFocus(to.getStateView(), true);
        game.undoState = this;

        // Takes back the points onRedo gave for this move.
        int mode = game.gameMode;
        if (to instanceof WastePile2) game.addScore(mode == 0 ? -10 : mode == 1 ? -5 : 0);
        if (from instanceof WastePile2) game.addScore(mode == 0 ? 15 : mode == 1 ? 5 : 0);
        if (mode == 0 && from instanceof FoundationPile) game.addScore(-5);
        if (clamped && mode == 0 && from instanceof FannedStack) game.addScore(-5);

        // Focus ends on the source pile because it is set last.
        helper = game.focusController;
        if (helper != null) helper.setFocus(from.getStateView(), false);
    }

    @Override
    public boolean stepRedo(long passed) {
        return true;
    }

    @Override
    public boolean stepUndo(long passed) {
        return true;
    }

    @Override
    public void beginRedo() {

        CardPile from = fromPile;
        // Saved before popping, so the value is the score from before the move.
        if (from != null) savedIndex = from.score;
        if (executed) from.popCards(cards);
    }

    @Override
    public void beginUndo() {
        if (executed) toPile.popCards(cards);
    }

    public final String describe() {
        StringBuilder b = new StringBuilder().append("Move cards ");

        for (int card : this.cards)
            b.append(CardUtil.cardName(card)).append(", ");

        return b.append("from ").append(fromPile).append(" to ").append(toPile).toString();
    }

    @Override
    public final String toString() {
        return describe();
    }
}

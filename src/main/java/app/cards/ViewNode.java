/*
 * Draws one game frame and reports elapsed play time for a node that must be a KlondikeGame, since
 * draw casts this to it. While animating, only the active column's top pile is drawn; otherwise
 * every pile is drawn, then any cards being dragged, then cards held under D-pad focus, then the
 * current action. redrawPending is cleared on every path out of draw.
 */
package app.cards;

import factory.MoveFactory;

import geometry.CardPoint;

import android.graphics.Canvas;

import app.action.ActionManager;
import app.focus.DpadFocusStrategy;
import app.game.KlondikeGame;
import app.move.CardMoveBuilder;

public abstract class ViewNode {
    public float scaleX;
    public boolean redrawPending;

    public long startTime;
    public int timeOffset;

    public final void draw(Canvas canvas) {
        // Throws ClassCastException for any subclass that is not a KlondikeGame.
        KlondikeGame game = (KlondikeGame) this;
        if (game.animating) {
            game.tops[game.activeColumn].drawPile(canvas);
            redrawPending = false;
            return;
        }
        // Piles draw in allPiles order, so later piles paint over earlier ones.
        for (CardPile pile : game.allPiles) pile.drawPile(canvas);
         /* last selection */ {
            CardMoveBuilder lastMove = game.lastSelection;
            if (lastMove != null) {
                // Cards being moved are drawn at touchPos minus grabOffset, each card stepping y by
                // stepSize.
                int y = lastMove.touchPos.y - lastMove.grabOffset.y;
                final int x = lastMove.touchPos.x - lastMove.grabOffset.x;
                for (int i = 0; i < lastMove.cards.length; i++, y += lastMove.stepSize) {
                    CardUtil.cardBack.draw(lastMove.cards[i], canvas, x, y);
                }
            }
        }
        /* draw focus */ {
            DpadFocusStrategy info = game.dpadStrategy;
            if (info != null && info.state == 2) {
                if (info.heldCards != null && info.heldCards.length != 0) {
                    // Held cards sit one-eighth of a card height below their slot; e.g. a card
                    // height of 96 gives an offset of 12.
                    int idx = CardUtil.cardBack.cardHeight / 8;
                    CardPile stack = info.lastFocused.stack;
                    for (int i = 0; i < info.heldCards.length; i++) {
                        // Indexes continue past the current top card, so held cards are laid out
                        // where they would land on this pile.
                        CardPoint p = stack.getCardPoint(stack.cards.size() + i);
                        CardUtil.cardBack.draw(info.heldCards[i], canvas, p.x, p.y + idx);
                        // overlay drawn on top of each hinted card
                        CardUtil.cardBack.draw(0x2101, canvas, p.x, p.y + idx);
                    }
                }
            }
        }
        ActionManager manager = ActionManager.getInstance();
        // The action is rendered only when the manager asks for a redraw or its current action is
        // active, and the redraw request is then cleared.
        if (manager.needsRedraw || ((manager.current != null && manager.current.isActive()))) {
            manager = ActionManager.getInstance();
            if (manager.current != null && manager.current.isActive()) {
                manager.current.render(canvas);
            }
            manager.needsRedraw = false;
        } else {
            redrawPending = false;
            return;
        }
        redrawPending = false;
    }

    /**
     * Depends on GameClock.updateTime having run recently, since activeTime changes only there.
     */
    public final int getElapsedTime() {
        // Milliseconds on GameClock's pause-adjusted clock since startTime, plus timeOffset,
        // truncated to int.
        return (int) (GameClock.activeTime - startTime) + timeOffset;
    }

    public abstract void save();
    public abstract boolean playAnimation();
    public abstract MoveFactory getMoveFactory();
}

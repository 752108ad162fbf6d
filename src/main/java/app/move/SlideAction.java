package app.move;

import android.graphics.Canvas;

import app.action.Action;
import app.cards.CardUtil;
import geometry.CardBounds;
import geometry.CardPoint;

/**
 * Slides cards in a straight line from start to end at speed units per second, each card drawn
 * spacing units below the one before it.
 */
public final class SlideAction extends Action {
    public final int[] cards;
    public final int spacing;
    public final int speed;
    public final CardPoint start;
    public final CardPoint end;
    public final double dirX;
    public final double dirY;
    public double currentX;
    public double currentY;

    /**
     * Initialize a new instance of the SlideAction class.
     */
    public SlideAction(int[] cards, CardPoint start, CardPoint end, int speed, int spacing) {
        super(false);
        this.cards = cards;
        this.start = start;
        this.end = end;
        this.speed = speed;

        this.spacing = spacing;

        int dx = end.x - start.x;
        int dy = end.y - start.y;
        // If start equals end, the direction becomes NaN, but advance then finishes at once
        // without moving the cards.
        double dist = Math.sqrt(dx * dx + dy * dy);

        this.dirX = dx / dist;
        this.dirY = dy / dist;
    }

    @Override
    public boolean isActive() {
        // Active only while moving, in state 2 or 5.
        return state == 2 || state == 5;
    }

    @Override
    public CardBounds draw(Canvas gc) {
        int cx = (int) Math.round(currentX);
        int cy = (int) Math.round(currentY);

        for (int i = 0; i < cards.length; ++i) {
            CardUtil.cardBack.draw(cards[i], gc, cx, cy);
            cy += spacing;
        }

        return CardBounds.EMPTY;
    }

    @Override
    public void onRedo() {

    }

    @Override
    public void onUndo() {

    }

    @Override
    public boolean stepRedo(long passed) {
        return advance(passed, false);
    }

    @Override
    public boolean stepUndo(long passed) {
        return advance(passed, true);
    }

    @Override
    public void beginRedo() {
        currentX = start.x;
        currentY = start.y;
    }

    @Override
    public void beginUndo() {
        currentX = end.x;
        currentY = end.y;
    }

    // Moves the cards by the distance covered in the elapsed time; returns true once the target is reached
    public boolean advance(long passed, boolean undo) {
        // Squared distance from the current position to end (to start when undoing), compared with
        // the squared step so no square root is needed unless the slide finishes.
        CardPoint target = undo ? start : end;
        double distance =
                (target.x - currentX) * (target.x - currentX) +
                        (target.y - currentY) * (target.y - currentY);

        // Seconds times speed; for example, 16,000,000 ns at speed 1000 gives a step of 16 units.
        double step = passed / 1.0e9 * speed;
        boolean finished = step * step >= distance;
        // The last step is cut to the remaining distance, so the cards stop exactly there.
        if (finished)
            step = Math.sqrt(distance);

        if (step > 0.0) {
            double currentX = this.currentX;
            double currentY = this.currentY;

            if (!undo) {
                currentX += dirX * step;
                currentY += dirY * step;
            } else {
                currentX -= dirX * step;
                currentY -= dirY * step;
            }

            this.currentX = currentX;
            this.currentY = currentY;
        }

        // drawn is set only when the cards moved at least one unit this tick.
        if (step >= 1.0)
            drawn = true;

        return finished;
    }
}

package app.action;

import android.graphics.Canvas;

import geometry.CardBounds;

/**
 * The Action class is an implementation of the Command Pattern.  A Action represents a
 * way to perform a single user action, such as moving a card.
 * <p>
 * States:
 * <p>
 * 0. Created
 * 1. Pending (queued)
 * 2. Redoing
 * 3. Done (finished redoing)
 * 4. Undo pending
 * 5. Undoing
 * 6. Undone (finished undoing)
 */
public abstract class Action {
    public final boolean redoable;
    public final boolean reversible;
    public int state;
    public long startTime;
    public boolean drawn;

    public Action(boolean reversible) {
        state = 0;
        this.reversible = reversible;
        // redoable always equals reversible, so canRecord depends only on reversible.
        redoable = reversible;
    }

    /**
     * Whether this {@code Action} currently has something to draw.
     *
     * @return {@code true} if the action should be drawn
     */
    public boolean isActive() {
        return false;
    }

    public CardBounds draw(Canvas gc) {
        throw new UnsupportedOperationException("BaseActon::draw is not implemented by: " + this.getClass());
    }

    public final CardBounds render(Canvas gc) {
        CardBounds bounds;

        if (isActive()) {
            bounds = draw(gc);
            // drawn is cleared after each draw; moving subclasses set it again on the next tick.
            drawn = false;
        } else
            bounds = CardBounds.EMPTY;

        return bounds;
    }

    /**
     * Move the Action to completion.  You should not reimplement this method!
     */
    public final void finish() {
        // Runs the action to its end in a single call. States 3 and 6 return at once, and state 0
        // throws, so markPending must come first.
        switch (state) {
            case 1 -> {
                state = 2;
                // Milliseconds scaled to nanoseconds, so times move in steps of 1,000,000; for
                // example, 1,500 ms gives 1,500,000,000.
                startTime = System.currentTimeMillis() * 1000000L;
                beginRedo();
            }
            case 2 -> {
            }
            case 3, 6 -> {
                return;
            }
            case 4 -> {
                state = 5;
                startTime = System.currentTimeMillis() * 1000000L;

                beginUndo();
            }
            case 5 -> {
            }
            default -> throw new IllegalStateException("BaseAction::finish encountered an invalid state: " + state);
        }
        // Only onRedo or onUndo runs here; stepRedo and stepUndo are skipped.
        switch (state) {
            case 2 -> finishRedo();
            case 5 -> finishUndo();
        }
    }

    /**
     * Finish up the redo of the game state
     */
    public final void finishRedo() {
        if (state != 2)
            throw new IllegalStateException("BaseAction::finishRedo encountered an invalid state: " + state);
        state = 3;
        onRedo();
    }

    /**
     * Finish up the undo of the game state
     */
    public final void finishUndo() {
        if (state != 5)
            throw new IllegalStateException("BaseAction::finishUndo encountered an invalid state: " + state);
        state = 6;
        onUndo();
    }

    /**
     * Abstract method for finished redo.
     */
    public abstract void onRedo();

    /**
     * Abstract method for finished undo.
     */
    public abstract void onUndo();

    /**
     * Used to process the Action
     *
     * @return returns {@code true} if the Action has finished
     */
    public final boolean process() {
        //Action is done processing
        if (state == 3 || state == 6) return true;

        // If beginRedo or beginUndo throws, the action is set to state 3, even while undoing, and
        // reports itself finished.
        try {
            //Transit into processing states
            switch (state) {
                case 1 -> {
                    state = 2;
                    startTime = System.currentTimeMillis() * 1000000L;
                    beginRedo();
                }
                case 4 -> {
                    state = 5;
                    startTime = System.currentTimeMillis() * 1000000L;
                    beginUndo();
                }
            }
        } catch (Exception t) {
            //if the application catches an exception during beginning an animation, the Action
            //should be terminated immediately
            state = 3;
            return true;
        }

        long now = System.currentTimeMillis() * 1000000L;
        // Time since the previous tick, because startTime is reset to now after every step.
        long passed = now - startTime;
        boolean done;
        switch (state) {
            case 2 -> {
                //Once the Action is done process finish the Action
                done = stepRedo(passed);
                if (done) finishRedo();
            }
            case 5 -> {
                done = stepUndo(passed);
                if (done) finishUndo();
            }
            // Only state 0 can reach this, since states 1 and 4 were moved on above.
            default -> {
                throw new IllegalStateException("BaseAction::process encountered an invalid state: " + state);
            }
        }
        startTime = now;
        return done;
    }

    /**
     * Abstract method of process the Action
     *
     * @param passed {@code long} time passed since the last tick, in nanoseconds
     * @return returns {@code true} if the redo action is complete
     */
    public abstract boolean stepRedo(long passed);

    /**
     * Abstract method of undo the Action
     *
     * @param passed {@code long} time passed since the last tick, in nanoseconds
     * @return returns {@code true} if the undo action is complete
     */
    public abstract boolean stepUndo(long passed);

    /**
     * Abstract method to Redo
     */
    public abstract void beginRedo();

    /**
     * Abstract method Undo
     */
    public abstract void beginUndo();

    public boolean isDone() {
        return state == 3 || state == 6;
    }

    /**
     * Resets to pending from any state, so a finished action can be queued again.
     */
    public void markPending() {
        state = 1;
    }

    public boolean canRecord() {
        return reversible && redoable;
    }

    public boolean isDrawn() {
        return drawn;
    }

}

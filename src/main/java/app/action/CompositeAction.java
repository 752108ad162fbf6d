/*
 * Treats an ordered list of child actions as one action. Redo advances the children one at a time
 * from first to last, and undo advances them from last to first; a shared cursor keeps the
 * position between ticks. When the composite finishes, it calls finish on every child in the same
 * order. Its done, pending, drawn and recordable states are taken from the children.
 */
package app.action;

import android.graphics.Canvas;

import geometry.CardBounds;

import java.util.ArrayList;

public final class CompositeAction extends Action {
    public final ArrayList<Action> children;
    public int cursor;

    /**
     * Initialize a new instance of the CompositeAction class.
     */
    public CompositeAction(ArrayList<Action> children, boolean reversible) {
        super(reversible);

        // Copies the list, so actions added to the group's list later do not become children.
        this.children = new ArrayList<>(children);
    }

    @Override
    public boolean isActive() {
        for (Action ca : children)
            if (ca.isActive()) {
                return true;
            }

        return false;
    }

    @Override
    public CardBounds draw(Canvas gc) {
        switch (state) {
            // While pending or redoing, children are drawn last to first, so the earlier children
            // are painted on top.
            case 0,1,2 -> {
                //Draw children in reverse order
                for (int i = children.size() - 1; i >= 0; --i) {
                    Action ca = children.get(i);

                    if (ca.isActive())
                        ca.draw(gc);
                }
            }
            case 4,5 -> {
                for (int i = 0; i < children.size(); ++i) {
                    Action ca = children.get(i);

                    if (ca.isActive())
                        ca.draw(gc);
                }
            }
            // Other states throw here, so render must only call draw while isActive holds.
            default -> throw new IllegalStateException("CompositeAction::draw encountered an invalid state: " + state);
        }

        return CardBounds.EMPTY;
    }

    /**
     * Finishes every child in order; children that are already done return at once.
     */
    @Override
    public void onRedo() {
        for (int i = 0; i < children.size(); ++i)
            children.get(i).finish();
    }

    @Override
    public void onUndo() {
        for (int i = children.size() - 1; i >= 0; --i)
            children.get(i).finish();
    }

    @Override
    public boolean stepRedo(long passed) {
        // Each child must finish before the next one starts. With three children, if the first is
        // done and the second is still sliding, the cursor stays at 1 and false is returned until
        // a later tick.
        for (; cursor < children.size(); ++cursor) {
            Action ca = children.get(cursor);

            if (ca.process())
                continue;

            return false;
        }

        return true;
    }

    @Override
    public boolean stepUndo(long passed) {
        // Mirrors stepRedo from the last child down to index 0.
        for (; cursor >= 0; --cursor) {
            Action ca = children.get(cursor);

            if (ca.process())
                continue;

            return false;
        }

        return true;
    }

    @Override
    public void beginRedo() {
        cursor = 0;
    }

    @Override
    public void beginUndo() {
        cursor = children.size() - 1;
    }

    @Override
    public boolean isDone() {
        // Based on the children rather than the composite's own state; an empty list counts as
        // done.
        return children.stream().allMatch(Action::isDone);
    }

    @Override
    public void markPending() {
        // Children are reset too, so each one restarts when the composite reaches it.
        state = 1;

        for (int i = 0; i < children.size(); ++i)
            children.get(i).markPending();
    }

    @Override
    public boolean canRecord() {
        // Recorded only when at least one child is recordable; an empty composite never is.
        return super.canRecord() &&
                children.stream().anyMatch(Action::canRecord);
    }

    @Override
    public boolean isDrawn() {
        for (Action action : children) {
            if (action.isDrawn())
                return true;
        }
        return drawn;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{ ");
        for (Action action : children) {
            b.append(action).append(", ");
        }
        b.append(" }");

        return b.toString();
    }
}

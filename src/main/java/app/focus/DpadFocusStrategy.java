/*
 * Drives card selection and moving with directional keys. onEntered picks the lowest draggable
 * card of a newly focused pile, and handleUp and handleDown move that selection within the pile.
 * handleEnter first lifts the selected cards out of their pile, then drops them on the pile
 * entered next. A drop on another pile that accepts the cards submits a two-pile move inside a
 * fresh action group; otherwise an action returning the cards to the source pile is submitted.
 * resetState returns held cards the same way and clears all fields.
 */
package app.focus;

import app.action.ActionGroup;
import app.action.ActionManager;
import app.cards.CardPile;
import app.cards.CardUtil;
import app.cards.PileEntry;
import app.cards.ViewNode;
import geometry.CardPoint;
import app.move.CardStackAction;
import app.move.MoveCardsAction;
import text.NumberFormat;

/**
 * state 0 is initial and 1 is choosing cards in a pile. In state 2, cards lifted from focused's
 * pile are held in heldCards, and lastFocused is the pile they hover over.
 */
public final class DpadFocusStrategy implements FocusStrategy {
    public int[] heldCards;
    /**
     * Supplies the move factory for every submitted action and the save() call made before a real
     * move.
     */
    public final ViewNode host;
    public FocusItem focused;
    public int state;
    public FocusItem lastFocused;

    public DpadFocusStrategy(ViewNode viewNode) {
        this.host = viewNode;
        // state starts at 0, so this call only clears the fields.
        this.resetState();
    }

    @Override
    public final void handleLeft() {}

    @Override
    public final void handleRight() {}

    @Override
    public final void onEntered(FocusItem loc) {
        // Entering any pile ends the initial state, so the first focus starts card choosing.
        if (this.state == 0) {
            this.state = 1;
        }

        switch (this.state) {
            case 1:
                CardPile pile = loc.stack;
                if (!pile.isEmpty()) {
                    // The scan runs from the top down and keeps overwriting index, so it ends at
                    // the lowest card whose entry index is at least the pile score and that can be
                    // dragged. E.g. five cards where only 2 to 4 qualify give 2; if none qualify
                    // the top card, 4, stays selected.
                    int index = pile.cards.size() - 1;

                    int i = pile.cards.size() - 1;
                    while (i >= 0) {
                        PileEntry entry = pile.getEntry(i);
                        if (entry.index >= entry.pile.score && pile.canDragFrom(i)) {
                            index = i;
                        }

                        --i;
                    }

                    loc.setIndex(index);
                }
                break;

            case 2:
                // While cards are held, entering a pile only records it as the hover target that
                // resetState uses.
                this.lastFocused = loc;
        }

    }

    @Override
    public final boolean handleUp(FocusItem loc) {
        if (this.state == 1) {
            // Up extends the selection one card deeper into the pile if that card also meets the
            // score and drag rules; at index 0 it returns false.
            int idx = loc.index - 1;
            if (idx >= 0) {
                PileEntry entry = loc.stack.getEntry(idx);
                if (entry.index >= entry.pile.score && loc.stack.canDragFrom(idx)) {
                    loc.setIndex(idx);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean handleDown(FocusItem loc) {
        if (this.state == 1) {
            // Down shrinks the selection toward the top card. It returns false when not choosing
            // cards or when the next card fails the rules.
            int idx = loc.index + 1;
            if (idx < loc.stack.cards.size()) {
                PileEntry entry = loc.stack.getEntry(idx);
                if (entry.index >= entry.pile.score && loc.stack.canDragFrom(idx)) {
                    loc.setIndex(idx);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final void reset(FocusItem loc) {
        // Index -1 makes setIndex deactivate every entry of the pile.
        loc.setIndex(-1);
    }

    @Override
    public final boolean isFocusable(FocusItem loc) {
        boolean can;

        switch (this.state) {
            case 0:
            case 1:
                CardPile pile = loc.stack;
                // In the first two states a pile is focusable only if it is non-empty and its top
                // card value is nonzero.
                can = !pile.isEmpty() && pile.getTopCard() != 0;
                return can;

            case 2:
                // The source pile stays focusable so held cards can be put back. Other piles must
                // be able to take heldCards.
                if (loc.stack != this.focused.stack && !loc.stack.canMove(this.heldCards)) {
                    can = false;
                } else {
                    can = true;
                }

                return can;

            default:
                throw new IllegalStateException("DPadFocusableStackDragStrategy::isFocusable encountered an invalid state: "
                        + this.state);
        }
    }

    public final void resetState() {
        // Held cards go back to focused's pile, starting from a point one eighth of a card height
        // below the next free slot of the last hovered pile.
        if (this.state == 2) {
            CardPile pile = this.lastFocused.stack;
            CardPoint pt = pile.getCardPoint(pile.cards.size());
            pt.y += CardUtil.cardBack.cardHeight / 8;
            CardStackAction action = this.host.getMoveFactory().createStackAction(this.heldCards, this.focused.stack, pt);
            ActionManager.getInstance().submit(action);
        }

        this.state = 0;
        this.focused = null;
        this.lastFocused = null;
        this.heldCards = null;
    }

    @Override
    public final boolean handleEnter(FocusController controller, FocusItem loc) {
        switch (this.state) {
            case 1:
                this.focused = loc;
                this.lastFocused = loc;
                // Index -1, meaning nothing is selected, also ends in the
                // ArrayIndexOutOfBoundsException below.
                if (loc.index >= 0 && loc.index < loc.stack.cards.size()) {
                    // E.g. six cards with index 2 lift four cards. They are removed from the top
                    // down and stored from the end of saved, so saved keeps the pile's
                    // bottom-to-top order.
                    int size = loc.stack.cards.size() - loc.index;
                    int[] saved = new int[size];

                    int i = size - 1;
                    while (i >= 0) {
                        int count = loc.stack.cards.size();
                        int idx = count - 1;
                        saved[i] = loc.stack.cards.get(idx);
                        loc.stack.cards.remove(idx);
                        ((PileEntry) loc.stack.entries.get(idx)).active = false;
                        loc.stack.entries.remove(count);
                        --i;
                    }

                    this.heldCards = saved;
                    this.state = 2;
                } else {
                    throw new ArrayIndexOutOfBoundsException(NumberFormat.concat("lowerCardIndex = ", loc.index));
                }
                break;

            case 2:
                // The drop point is one eighth of a card height below the next free slot of the
                // pile being entered.
                CardPile pile = loc.stack;
                CardPoint pt = pile.getCardPoint(pile.cards.size());
                pt.y += CardUtil.cardBack.cardHeight / 8;
                int[] held = this.heldCards;
                CardPile target = this.focused.stack;

                // Dropping on the source pile, or on a pile that refuses the cards, returns them
                // to the source.
                if (target == pile || !pile.canMove(held)) {
                    CardStackAction action = this.host.getMoveFactory().createStackAction(this.heldCards, this.focused.stack, pt);
                    ActionManager.getInstance().submit(action);
                } else {
                    // A real move first calls host.save() and pushes a new ActionGroup on the
                    // manager before the two-pile move is submitted.
                    this.host.save();
                    ActionManager manager = ActionManager.getInstance();
                    ActionGroup group = new ActionGroup();
                    manager.groups.push(group);
                    MoveCardsAction action = this.host.getMoveFactory().createTwoPile(held, target, pile, pt);
                    ActionManager.getInstance().submit(action);
                }

                this.lastFocused = null;
                this.focused = null;
                this.heldCards = null;
                this.state = 1;
                // state is already back to 1, so the pile entered next starts card choosing again.
                controller.setFocus(null, false);
        }

        return true;
    }
}

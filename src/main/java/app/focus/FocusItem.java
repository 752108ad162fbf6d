/*
 * Wraps a pile with a selection index, -1 for none, and a strategy. setIndex keeps the pile
 * entries' active flags in step, so the entries from index to the pile's end are the active ones.
 */
package app.focus;

import app.cards.CardPile;

public final class FocusItem {
    public final CardPile stack;
    public int index;
    public FocusStrategy strategy;

    public FocusItem(CardPile cardPile) {
        this.stack = cardPile;
        // index is still 0 here, so this call deactivates every entry of the pile before storing
        // -1.
        this.setIndex(-1);
    }

    public final void setIndex(int newIndex) {
        if (this.index != -1) {
            if (newIndex != -1) {
                // Moving up from a to b deactivates entries a to b-1; e.g. 2 to 4 clears 2 and 3.
                int i = this.index;
                while (i < newIndex) {
                    this.stack.getEntry(i).active = false;
                    ++i;
                }
            } else {
                int i = 0;
                while (i < this.stack.entryCount()) {
                    this.stack.getEntry(i).active = false;
                    ++i;
                }
            }
        }

        if (newIndex != -1) {
            if (this.index != -1 && newIndex < this.index) {
                // Moving down from a to b reactivates entries a down to b.
                int i = this.index;
                while (i >= newIndex) {
                    this.stack.getEntry(i).active = true;
                    --i;
                }
            } else if (this.index == -1) {
                int i = newIndex;
                while (i < this.stack.entryCount()) {
                    this.stack.getEntry(i).active = true;
                    ++i;
                }
            }
        }

        this.index = newIndex;
    }
}

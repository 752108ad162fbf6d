/*
 * Pairs a pile with one slot index in it, plus an active flag.
 */
package app.cards;

public final class PileEntry {
    public final CardPile pile;
    public final int index;
    public boolean active;

    public PileEntry(CardPile pile, int index) {
        this.pile = pile;
        this.index = index;
    }
}

package app.cards;

import sprites.CardBack;

import text.NumberFormat;

/** Helpers for card codes. */
public abstract class CardUtil {

    /**
     * Integer constants representing the four card suits. These are represented
     * in the high 4 bits of the code (e.g. {@code 0xD0}).
     */
    public static final int
        TYPE_CLUBS = 0xC0,
        TYPE_DIAMONDS = 0xD0,
        TYPE_HEARTS = 0xE0,
        TYPE_SPADES = 0xF0;

    /**
     * 52 codes, filled suit by suit. The suit sits in the high nibble and the rank, 1 to 13, in
     * the low nibble, so 0xC1 comes first and 0xFD last.
     */
    public static final int[] cardCodes = new int[52];

    static {
        {
            for (int type = TYPE_CLUBS, k = 0; type <= TYPE_SPADES; type += 0x10) {
                for (int rank = 1; rank <= 13; rank++) cardCodes[k++] = type | rank;
            }
        }
    }

    /**
     * @return {@code true} if the input codes represent cards of opposite colors
     */
    public static boolean oppositeColor(int a, int b) {
        int a1 = (a & 0xF0);
        int b1 = (b & 0xF0);
        // Spades and clubs form one color, hearts and diamonds the other. A code with any other
        // high nibble counts as neither, so it is treated as opposite to spades or clubs.
        return (a1 == CardUtil.TYPE_SPADES || a1 == CardUtil.TYPE_CLUBS)
            == (b1 == CardUtil.TYPE_HEARTS || b1 == CardUtil.TYPE_DIAMONDS);
    }

    /**
     * Converts a card value ({@code 0x01-0x0F}) to a {@code J,Q,K,or A}, or
     * to its digits if it's a number
     */
    private static String cardValue(int b) {
        switch (b & 0x0F) {
            case 0x01: return "A";
            case 0x0B: return "J";
            case 0x0C: return "Q";
            case 0x0D: return "K";
            // Ranks 2 to 10 print as digits. Only the low nibble is used.
            default: return NumberFormat.concat("", b & 0x0F);
        }
    }

    /**
     * Returns the full text representation of the input code.
     *
     * @param b the card code to translate
     * @return the card represented by the code as a String (e.g {@code AoH})
     */
    public static String cardName(int b) {
        // "o" separates rank and suit. 0xE1 gives "AoH".
        String prefix = cardValue(b) + "o";
        String suffix = "";
        switch (b & 0xF0) {
            case TYPE_CLUBS: suffix = "C"; break;
            case TYPE_DIAMONDS: suffix = "D"; break;
            case TYPE_HEARTS: suffix = "H"; break;
            case TYPE_SPADES: suffix = "S"; break;
            default: throw new AssertionError(NumberFormat.concat("Unknown card type: ", (b & 0xF0)));
        }
        return prefix + suffix;
    }

    public static String cardNames(int[] cards) {
        // Every name is followed by ", ", the last one included. The capacity allows 6 characters
        // per card.
        StringBuilder result = new StringBuilder(cards.length * 6);
        for (int i = 0; i < cards.length; i++) {
            result.append(cardName(cards[i])).append(", ");
        }
        return result.toString();
    }

    public static CardBack cardBack;
}

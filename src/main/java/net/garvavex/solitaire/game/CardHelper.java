/*
 * Encodes playing cards as ints, with the suit in bits 4–7 and the rank in bits 0–3, and offers
 * static helpers to build, split, classify and print them. Backs and special markers use other
 * bits, so isCard rejects them, and the 4096 bit marks the borderless transparent kind. Drawing,
 * sizing and sound are left to a subclass, reached through the static Instance.
 */
package net.garvavex.solitaire.game;

public abstract class CardHelper{
	public static final int CARD_ACE = 1;
	public static final int CARD_2 = 2;
	public static final int CARD_3 = 3;
	public static final int CARD_4 = 4;
	public static final int CARD_5 = 5;
	public static final int CARD_6 = 6;
	public static final int CARD_7 = 7;
	public static final int CARD_8 = 8;
	public static final int CARD_9 = 9;
	public static final int CARD_10 = 10;
	public static final int CARD_JACK = 11;
	public static final int CARD_QUEEN = 12;
	public static final int CARD_KING = 13;
	
	public static final int BACK = 512;
	public static final int BACK_BEACH = 513;

	/**
	 * Suits differ only in bits 4–7 and are 16 apart, which lets the static initializer step from
	 * CLUB to SPADE by 16.
	 */
	public static final int CLUB = 192;
	public static final int SPADE = 240;
	public static final int HEART = 224;
	public static final int DIAMOND = 208;

	public static final int SPECIAL = 256;
	public static final int SPECIAL_STACK = 257;
	public static final int SPECIAL_FLIP = 258;
	public static final int SPECIAL_NOFLIP = 260;
	public static final int SPECIAL_EMPTY_CELL = 264;
	public static final int SPECIAL_KING_ICON_LOOKS_LEFT = 4096 + 256 + 16;
	public static final int SPECIAL_KING_ICON_LOOKS_RIGHT = 4096 + 256 + 16 + 16;

	public static final int NO_BORDER_TRANSPARENT = 4096;
	
	/**
	 * Filled once by the static initializer with the 13 ranks of clubs, then diamonds, hearts and
	 * spades.
	 */
	public static final int[] AllCards = new int[52];
	
	/**
	 * Example: makeCard(HEART, CARD_QUEEN) is 224 | 12 = 236; getCardType(236) gives 224 and
	 * getCardValue(236) gives 12.
	 */
	public static int makeCard(int type, int value){
		return type | value;
	}
	

	public static int getCardType(int card){
		return card & 240;
	}

	public static int getCardValue(int card){
		return card & 15;
	}

	/**
	 * Values whose bits 4–7 hold no suit are rejected, such as BACK (512 & 240 = 0) or the king
	 * icons (16 and 32 in those bits).
	 */
	public static boolean isCard(int card) {
		int t = card & 240;
		return t == SPADE || t == CLUB || t == HEART || t == DIAMOND;
	}
	
	public static boolean isNoBorderTransparent(int card){
		return (card & NO_BORDER_TRANSPARENT) != 0;
	}

	/**
	 * True when c1 is black and c2 red, or c1 red and c2 black; any type of c2 other than heart or
	 * diamond counts as not red here.
	 */
	public static boolean isDifferentColor(int c1, int c2) {
		int t1 = c1 & 240;
		int t2 = c2 & 240;

		boolean black1 = t1 == CardHelper.SPADE || t1 == CardHelper.CLUB;
		boolean red2 = t2 == CardHelper.HEART || t2 == CardHelper.DIAMOND;

		return black1 == red2;
	}
	
	public abstract void drawCard(int card, Object canvas, int x, int y);
	public abstract int getCardWidth();
	public abstract int getCardHeight();
	public abstract void playSound();
	
	public static CardHelper Instance;
	
	static{
		int i = 0;
		for (int t=CLUB;t<=SPADE;t+=16) {
			for (int v = 1; v <= 13; ++v) {
				AllCards[i++] = makeCard(t, v);
			}
		}
	}
	
	/**
	 * Prints the rank, the letter o, then a suit letter, so 236 becomes QoH; a type that is not
	 * one of the four suits throws AssertionError.
	 */
	public static String toString(int card){

		String valueString;
		
		int value = getCardValue(card);
		
		switch(value){
		case CARD_JACK:
			valueString = "J";
			break;
		case CARD_QUEEN:
			valueString = "Q";
			break;
		case CARD_KING:
			valueString = "K";
			break;
		case CARD_ACE:
			valueString = "A";
			break;
		default:
			valueString = ""+value;
		}
		
		valueString += "o";

		int type = getCardType(card);
		
		switch(type){
		case CLUB:
			valueString += "C";
			break;
		case SPADE:
			valueString += "S";
			break;
		case DIAMOND:
			valueString += "D";
			break;
		case HEART:
			valueString += "H";
			break;
		default:
			throw new AssertionError("Unknown card type: " + type);
		}

		return valueString;
	}

	/**
	 * Each entry is followed by ", ", including the last one; an empty array gives an empty
	 * string.
	 */
	public static String toString(int[] cards) {
		StringBuilder sb = new StringBuilder(cards.length * 6);
		
		for(int card : cards){
			sb.append(toString(card));
			sb.append(", ");
		}
		
		return sb.toString();
	}
}

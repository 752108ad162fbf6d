/*
 * Models a fanned pile of int-coded cards. It decides which cards may be dropped on it or dragged
 * off, lays the cards out top to bottom, draws them and hit-tests touches. getCardBounds,
 * drawPile, getSlotOf and findMove share one layout, where the first score cards sit getOffset()
 * apart and the rest sit step apart, so a spacing change must reach all four. findMove checks the
 * touched run with canDrag and then moves those cards out of this pile into the caller's list.
 */
package app.game;

import geometry.CardBounds;
import geometry.CardPoint;
import app.cards.CardPile;
import app.cards.CardUtil;
import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * Cards are ints: the low four bits hold the rank and bits 0xf0 are compared as the suit. The rule
 * constants fix this pile's moves: ranks descend by one, colours alternate, and an empty pile takes
 * rank 13.
 */
public final class FannedStack extends CardPile {
	/**
	 * Every rule switch below throws AssertionError for a value it does not list, so setting a
	 * rule outside its cases makes canDrag or canMove throw on first use.
	 */
	public final int dragTypeRule = 3;
	public final int dragValueRule = 2;
	public final int emptyRule = 2;

	public final int typeRule = 3;
	public final int valueRule = 2;
	
	/**
	 * Passed to the card drawer in place of the card value for each card below index score.
	 */
	public final int drawFlags;
	
	/**
	 * Vertical spacing: offset between the cards below index score, step between the cards from
	 * score upward.
	 */
	public final int offset;
	public final int step; 

	public FannedStack(int x, int y, int width, int height, int step, int offset) {
		super(x, y, width, height);
		
		this.drawFlags = 513;
		
		this.offset = offset;
		this.step = step;
	}

	/**
	 * A -1 on either side always passes, so a walk can start with no neighbour. With these rules,
	 * upper must be one rank below lower and the other colour, e.g. a red 7 and a black 6.
	 */
	public boolean canDrag(int lower, int upper) {
		if (lower == -1 || upper == -1)
			return true;
		
		int r1 = upper & 0xf;
		int r2 = lower & 0xf;
		
		switch (dragValueRule) {
		case 1:
			if (r1 != r2 + 1)
				return false;
			break;
		
		case 2:
			if (r1 != r2 - 1)
				return false;
			break;
		
		default:
			throw new AssertionError("Unknown dragCardsValueRule: " + dragValueRule);
		}

		switch (dragTypeRule) {
		case 3:
			if (!CardUtil.oppositeColor(upper, lower))
				return false;
			break;
		
		case 2:
			if (CardUtil.oppositeColor(upper, lower))
				return false;
			break;
		
		case 1:
			break;
		
		case 4:
			if ((lower & 0xf0) != (upper & 0xf0))
				return false;
			break;
		
		default:
			throw new AssertionError("Unknown dragCardsTypeRule: " + dragTypeRule);
		}
		
		return true;
	}

	@Override
	public boolean canMove(int[] cards) {
		int card = cards[0];
		
		int r1 = card & 0xf; 
		
		if (this.cards.size() == 0) {
			switch (emptyRule) {
			case 1:
				return true;
				
			case 2:
				return r1 == 13;
			
			default:
				throw new AssertionError("Unknown acceptCardsEmptyStackRule: " + emptyRule); 
			}
		} else {
			// Only cards[0] is checked, so the array must hold at least one card. Example with
			// these rules: if the top c is a black 8, only a red 7 returns true, and a red 8 or a
			// black 7 returns false.
			int c = this.cards.get(this.cards.size() - 1);

			int r2 = c & 0xf; 

			switch (valueRule) {
			case 1:
				if (r1 != r2 + 1)
					return false;
				break;
			
			case 2:
				if (r1 != r2 - 1)
					return false;
				break;
			
			default:
				throw new AssertionError("Unknown acceptCardsValueRule: " + valueRule); 
			}
			
			switch (typeRule) {
			case 3:
				if (CardUtil.oppositeColor(card, c))
					return true;
				break;
			
			case 2:
				if (!CardUtil.oppositeColor(card, c))
					return true;
				break;
			
			case 4:
				if ((card & 0xf0) == (c & 0xf0))
					return true;
				break;
			
			case 1:
				return true;
			
			default:
				throw new AssertionError("Unknown acceptCardsTypeRule: " + typeRule);
			}
		}
		
		return false;
	}

	@Override
	public int getTopCard() {
		if (cards.size() == 0)
			return 0;
		else {
			return cards.get(cards.size() - 1);
		}
	}

	@Override
	public CardBounds getCardBounds(int index) {
		// Example: offset 10, step 25, score 3. Index 2 lies 10*2 = 20 below bounds.y, and index 5
		// lies 10*3 + 25*2 = 80 below it.
		int y = index < score ? getOffset() * index : getOffset() * score + (Math.round(step * 1.0f) * (index - score)); 
		
		return new CardBounds(bounds.x, bounds.y + y, CardUtil.cardBack.cardWidth, CardUtil.cardBack.cardHeight);
	}

	public int getOffset() {
		return Math.round(offset * 1.0f);
	}
	
	@Override
	public boolean canDragFrom(int i) {
		// Walks from the top card down to index i, passing each card as lower and the card above
		// it as upper; the first failing pair makes the result false. An i past the top card
		// leaves the loop empty and returns true.
		boolean result = true;
	
	// check for valid top

		for (int p = cards.size() - 1, c1 = -1; p >= i; p--) {
			int c0 = cards.get(p);

			if (!canDrag(c0, c1)) {
				result = false;
				break;
			}

			c1 = c0;
		}

		return result;
	}

	@Override
	public CardBounds drawPile(Canvas canvas) {
		if (isEmpty()) {
			if (getEntry(0).active)
				CardUtil.cardBack.draw(8449, canvas, bounds.x, bounds.y);
			
			return CardBounds.EMPTY;
		}
		
		int y = bounds.y;

		int x = bounds.x;
		int step = Math.round(this.step * 1.0f);

		boolean action;
		
		// action latches: once an entry is active, that card and every card above it also get the
		// 8449 overlay, so a run is marked from its first active entry to the top.
		action = false;
		for (int i = 0, k = getOffset(); i < score; ++i, y += k) {
			if (!action)
				action = getEntry(i).active;
			
			CardUtil.cardBack.draw(drawFlags, canvas, x, y);

			if (action)
				CardUtil.cardBack.draw(8449, canvas, x, y);
		}
		
		for (int i = score; i < cards.size(); ++i, y += step) {
			if (!action)
				action = getEntry(i).active;
			
			CardUtil.cardBack.draw(cards.get(i), canvas, x, y);

			if (action)
				CardUtil.cardBack.draw(8449, canvas, x, y);
		}
		
		return CardBounds.EMPTY;
	}

	@Override
	public int getSlotOf(int py) {
		if (cards.size() != 0) {
			int y = bounds.y;
			int step = Math.round(this.step * 1.0f);

			// The empty-bodied loops only advance y, and stopping the second at size - 1 leaves y
			// at the top card. For example, score 2, offset 10, step 25 and four cards give
			// bounds.y + 45, matching getCardBounds(3).
			for (int i = 0, k = getOffset(); i < score; i++, y += k) ;
			for (int i = score; i < cards.size() - 1; i++, y += step) ;

			if ((py >= y) && (py <= y + CardUtil.cardBack.cardHeight))
				return cards.get(cards.size() - 1);
		} 

		return 0;
	}

	@Override
	public int findMove(int px, int py, boolean multi, CardPoint point, ArrayList<Integer> to) {
		if (multi) {
			// do nothing
		} else if (cards.size() > 0) {
			int y = bounds.y;
			int step = Math.round(this.step * 1.0f);

			// These loops leave y one step past the top card, so the backward loop subtracts step
			// first to land on card i's position.
			for (int i = 0, k = getOffset(); i < score; i++, y += k) ;
			for (int i = score; i < cards.size(); i++, y += step) ;

			for (int i = cards.size() - 1; i >= score; --i) {
				y -= step;
				
				// A touch above card i moves on to lower cards. Index score is the lowest card
				// this loop reaches, and it also catches touches above it.
				if ((i != score) && (py < y))
					continue;

				if (py <= y + CardUtil.cardBack.cardHeight) {

					// check for valid top

					for (int p = i, c1 = -1; p < cards.size(); p++) {
						int c0 = cards.get(p);

						if (!canDrag(c1, c0))
							return 0;

						c1 = c0;
					}

					// Removing at i repeatedly shifts the next card down, so to receives cards i
					// through top in pile order and this pile ends with size i.
					for (int p = 0, q = cards.size() - i; p < q; p++) {
						to.add(cards.get(i));
						cards.remove(i);
					}
					
					point.x = px - bounds.x;
					point.y = py - y;

					return 4;
				}	
			}
		}

		return 0;
	}
}

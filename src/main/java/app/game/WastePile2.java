package app.game;

import geometry.CardBounds;
import geometry.CardPoint;
import app.cards.CardPile;
import app.cards.CardUtil;
import app.cards.PileEntry;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 * Pile that starts with an ace and then takes the next rank of the same suit;
 * its top card can be drawn at a moving origin while animating.
 */
public final class WastePile2 extends CardPile {
	
	public boolean animating = false;
	
	public int velocityY;
	public int velocityX;

	public final int baseY;
	
	public int originX;
	public int originY;
	
	public final boolean mirrored;

	public WastePile2(int x, int y, int width, int height, int baseY, boolean mirrored) {
		super(x, y, width, height);

		this.baseY = baseY;
		
		originX = x;
		originY = baseY;
	
		this.mirrored = mirrored;
	}

	/**
	 * Only single cards are accepted, and an empty pile takes only rank 1.
	 */
	@Override
	public boolean canMove(int[] stack) {
		if (stack.length > 1)
			return false;
		
		int card = stack[0];
		
		int r1 = card & 0xf;
		
		if (cards.size() == 0)
			return r1 == 1;
		
		int c = cards.get(cards.size() - 1);
		
		if ((card & 0xf0) != (c & 0xf0))
			return false;
		
		int r2 = c & 0xf;
		
		return r1 == r2 + 1;
	}

	@Override
	public int getTopCard() {
		if (isEmpty())
			return 0;
		
		// Returns the top card's int rather than a count, and 0 when the pile is empty.
		return cards.get(cards.size() - 1);
	}
	
	@Override
	public CardBounds getCardBounds(int i) {
		return new CardBounds(bounds.x, bounds.y, CardUtil.cardBack.cardWidth, CardUtil.cardBack.cardHeight);
	}
	
	@Override
	public int getSlotOf(int y) {
		return 0;
	}
	
	@Override
	public CardBounds drawPile(Canvas canvas) {
		if (animating) {
			// While animating, the top card is drawn at the moving origin only until velocityY is
			// within 1 and originY has reached baseY; after that nothing is drawn and EMPTY is
			// returned.
			if ((cards.size() != 0) && ((Math.abs(velocityY) > 1) || (originY < baseY))) {
				CardUtil.cardBack.draw(cards.get(cards.size() - 1), canvas, originX, originY);
			} else {
				return CardBounds.EMPTY;
			}
			
			return new CardBounds(originX, originY, CardUtil.cardBack.cardWidth, CardUtil.cardBack.cardHeight);
		} else if (cards.size() == 0) {
			CardUtil.cardBack.draw(257, canvas, bounds.x, bounds.y);

			if (((PileEntry) entries.get(0)).active)
				CardUtil.cardBack.draw(8449, canvas,  bounds.x, bounds.y);
			
		} else {
			CardUtil.cardBack.draw(cards.get(cards.size() - 1), canvas, bounds.x, bounds.y);
		
			if (((PileEntry) entries.get(cards.size() - 1)).active)
				CardUtil.cardBack.draw(8449, canvas,  bounds.x, bounds.y);
		}
		
		return new CardBounds(bounds.x, bounds.y, CardUtil.cardBack.cardWidth, CardUtil.cardBack.cardHeight);
	}

	@Override
	public int findMove(int px, int py, boolean multi, CardPoint point, ArrayList<Integer> to) {
		// Only the top card can be picked up, and it leaves the pile at once.
		if (!multi && (cards.size() > 0)) {
			point.x = px - bounds.x;
			point.y = py - bounds.y;
			
			int value = cards.get(cards.size() - 1);
			
			to.add(value);
			cards.remove(cards.size() - 1);
			
			return 4;
		}
		
		return 0;
	}

	public void startAnimating() {
		if (cards.size() == 0)
			return;
		
		// If an animation is already running, its card is dropped first, and the method stops if
		// that empties the pile.
		if (animating)
			cards.remove(cards.size() - 1);
		
		if (cards.size() == 0)
			return;
		
		animating = true;
		
		Random rand = new Random();
		// velocityY falls in -3..0 and velocityX in -4..-1; velocityX is made positive when mirrored.
		velocityY = -rand.nextInt(4);
		velocityX = -1 - rand.nextInt(4);
		
		if (mirrored)
			velocityX = -velocityX;
		
		originX = bounds.x;
		originY = bounds.y;

		animating = true;
	}

}

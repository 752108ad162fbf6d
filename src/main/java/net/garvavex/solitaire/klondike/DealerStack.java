/*
 * Shows the cards dealt from the stock, fanned from the current-card index with the card before it
 * drawn mostly hidden. Pressing on it lifts the last card into the drag list and works out the
 * drag offset from the same layout that draw uses. The back stack reads and changes the card list
 * directly through getCards, and auto-moves take the last card.
 */
package net.garvavex.solitaire.klondike;

import java.util.List;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.CardHelper;

/**
 * This class draws the topmost cards from the dealer
 */
public class DealerStack extends BaseStack
{
	/**
	 * Horizontal step between fanned cards.
	 */
	private int	m_space;
	
	public List<Integer> getCards()
	{
		// Returns the stack's own list, so changes made by callers act on this stack.
		return m_cards;
	}
	
	public DealerStack(int x, int y, int w, int h, int space)
	{
		super(x, y, w, h);
		m_space = space;
	}

	public void relayout(int x, int y, int w, int h, int space)
	{
		super.relayout(x, y, w, h);
		m_space = space;
	}

	@Override
	public Rectangle getCardRectangle(int cardIndex)
	{
		return new Rectangle(m_rect.X, m_rect.Y, CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight());
	}

	@Override
	public Rectangle draw(Object canvas)
	{
		int from = getCurrentCard();
		// A current index equal to the size, as after the newest cards were dragged away, shows
		// the last card instead; with 5 cards and index 5, from becomes 4.
		if (from == m_cards.size())
			from--;
		if (from < 0)
			from = 0;
		int x = m_rect.X;

		// Draw the previous card mostly hidden
		if (from > 0 && from < m_cards.size())
		{
			CardHelper.Instance.drawCard(m_cards.get(from - 1), canvas, x, m_rect.Y);
			x += m_rect.Width / 40;
		}
		
		// Draw the actual cards
		for (int i = from; i < m_cards.size(); i++)
		{
			CardHelper.Instance.drawCard(m_cards.get(i), canvas, x, m_rect.Y);
			x += m_space;
		}
		
		return Rectangle.Empty;
	}

	@Override
	public int onTouch(int x, int y, boolean up, Point dragOffset, List<Integer> cards)
	{
		if (!up && m_cards.size() > 0)
		{
			int from = getCurrentCard();
			if (from == m_cards.size())
				from--;
			if (from < 0)
				from = 0;
			
			// Find the position of the top card to compute the drag offset
			int topCardX = m_rect.X;
			if (from > 0 && from < m_cards.size())
				topCardX += m_rect.Width / 40;
			
			// Repeats draw's layout up to the last card; with from = 3 and 6 cards, topCardX = X +
			// Width/40 + 2 * m_space.
			for (int i = from; i < m_cards.size() - 1; i++)
				topCardX += m_space;
			dragOffset.X = x - topCardX;
			dragOffset.Y = y - m_rect.Y;
			
			// Drag the top card
			int value = m_cards.get(m_cards.size() - 1);
			cards.add(value);
			m_cards.remove(m_cards.size() - 1);
			
			return 4;
		}
		
		return 0;
	}

	@Override
	public boolean acceptCards(int[] card)
	{
		return false;
	}

	@Override
	public void autoMove(int card)
	{
		// Removes the last card whatever value is passed.
		m_cards.remove(m_cards.size() - 1);
	}

	@Override
	public int canAutoMove()
	{
		// Offers the last card, or 0 when the stack is empty.
		return (m_cards.size() == 0) ? 0 : m_cards.get(m_cards.size() - 1);
	}

	@Override
	public int canAutoMove(int x, int y)
	{
		return canAutoMove();
	}
}

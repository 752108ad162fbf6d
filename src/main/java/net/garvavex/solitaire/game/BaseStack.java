package net.garvavex.solitaire.game;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;

/**
 * A stack of cards on the table, bottom card first. The current card is a number each kind of stack
 * reads its own way (on the tableau, the index of the first open card).
 */
public abstract class BaseStack
{
	protected Rectangle m_rect;
	protected final List<Integer> m_cards = new ArrayList<Integer>();
	private int m_currentCard;

	public BaseStack(int x, int y, int w, int h)
	{
		m_rect = new Rectangle(x, y, w, h);
	}

	public void relayout(int x, int y, int w, int h)
	{
		m_rect = new Rectangle(x, y, w, h);
	}

	/**
	 * All four edges count as inside.
	 */
	public boolean hitTest(int x, int y)
	{
		return x >= m_rect.X && x <= m_rect.X + m_rect.Width &&
				y >= m_rect.Y && y <= m_rect.Y + m_rect.Height;
	}

	public int getX()
	{
		return m_rect.X;
	}

	public void addCard(int card)
	{
		m_cards.add(card);
	}

	/**
	 * Removes the top count cards.
	 */
	public void removeCards(int count)
	{
		for (int i = 0; i < count; i++)
		{
			m_cards.remove(m_cards.size() - 1);
		}
	}

	public void clear()
	{
		m_cards.clear();
		m_currentCard = 0;
	}

	public int getCardsCount()
	{
		return m_cards.size();
	}

	public int getCardAt(int index)
	{
		return m_cards.get(index);
	}

	public boolean isEmpty()
	{
		return m_cards.size() == 0;
	}

	public int getCurrentCard()
	{
		return m_currentCard;
	}

	public void setCurrentCard(int currentCard)
	{
		m_currentCard = currentCard;
	}

	/**
	 * "current,card,card...": the current card, then the cards bottom first. When dragStack is this
	 * stack, the dragged cards are written as if they were still on it.
	 */
	public String getCardsString(BaseStack dragStack, int[] dragCards)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(m_currentCard);
		for (int card : m_cards)
		{
			sb.append(',').append(card);
		}
		if (dragStack == this)
		{
			for (int card : dragCards)
			{
				sb.append(',').append(card);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads what getCardsString wrote, adding the cards to the stack. Null or empty leaves the stack
	 * as it is. Returns the number of cards on the stack.
	 */
	public int setCardsString(String cardsString)
	{
		if (cardsString == null || cardsString.length() == 0)
		{
			return 0;
		}
		String[] values = cardsString.split(",");
		m_currentCard = Integer.parseInt(values[0]);
		for (int i = 1; i < values.length; i++)
		{
			m_cards.add(Integer.parseInt(values[i]));
		}
		return m_cards.size();
	}

	public abstract Rectangle getCardRectangle(int cardIndex);
	public abstract Rectangle draw(Object canvas);

	/**
	 * Handles a press (up false) or a release on this stack. Returns 0 when the stack does nothing,
	 * 2 when cards were dealt, 3 when the dealt cards were turned back over, 4 when cards were lifted
	 * for a drag: they are moved to cards, and dragOffset gets the touch relative to the first one.
	 */
	public abstract int onTouch(int x, int y, boolean up, Point dragOffset, List<Integer> cards);
	public abstract boolean acceptCards(int[] cards);

	/**
	 * Takes away the card canAutoMove reported, here the top card.
	 */
	public void autoMove(int card)
	{
		m_cards.remove(m_cards.size() - 1);
	}

	/**
	 * The card that may be sent to a top stack, or 0; here the top card.
	 */
	public int canAutoMove()
	{
		return (m_cards.size() == 0) ? 0 : m_cards.get(m_cards.size() - 1);
	}

	/**
	 * The card at x, y that may be sent to a top stack, or 0.
	 */
	public abstract int canAutoMove(int x, int y);
}

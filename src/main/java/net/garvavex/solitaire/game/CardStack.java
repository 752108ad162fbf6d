package net.garvavex.solitaire.game;

import java.util.List;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;

/**
 * A tableau stack: closed cards (below the current card) drawn as backs, closedSpace apart, then the
 * open cards, space apart, or closer when the last one would reach below maxBottom. The rule numbers
 * fix its moves:
 * dragTypeRule - between the cards of a dragged run: 1 any suit, 2 same colour, 3 different colour,
 * 4 same suit;
 * dragValueRule - in a dragged run each card is 1 one higher, 2 one lower than the card under it;
 * emptyRule - an empty stack takes 1 any card, 2 only a king;
 * typeRule, valueRule - what the stack takes on its top card, as the drag rules.
 */
public class CardStack extends BaseStack
{
	private int m_space;
	private int m_closedSpace;
	private int m_maxBottom;

	private final int m_dragTypeRule;
	private final int m_dragValueRule;
	private final int m_emptyRule;
	private final int m_typeRule;
	private final int m_valueRule;

	public CardStack(int x, int y, int w, int h, int space, int closedSpace, int maxBottom,
			int dragTypeRule, int dragValueRule, int emptyRule, int typeRule, int valueRule)
	{
		super(x, y, w, h);
		m_space = space;
		m_closedSpace = closedSpace;
		m_maxBottom = maxBottom;
		m_dragTypeRule = dragTypeRule;
		m_dragValueRule = dragValueRule;
		m_emptyRule = emptyRule;
		m_typeRule = typeRule;
		m_valueRule = valueRule;
	}

	public void relayout(int x, int y, int w, int h, int space, int closedSpace, int maxBottom)
	{
		super.relayout(x, y, w, h);
		m_space = space;
		m_closedSpace = closedSpace;
		m_maxBottom = maxBottom;
	}

	/**
	 * True when upper may lie on lower: for a run (drag rules) or for a drop (the other rules).
	 */
	private static boolean fits(int lower, int upper, int typeRule, int valueRule)
	{
		int upperValue = CardHelper.getCardValue(upper);
		int lowerValue = CardHelper.getCardValue(lower);
		switch (valueRule)
		{
		case 1:
			if (upperValue != lowerValue + 1)
				return false;
			break;
		case 2:
			if (upperValue != lowerValue - 1)
				return false;
			break;
		default:
			throw new AssertionError("Unknown value rule: " + valueRule);
		}

		switch (typeRule)
		{
		case 1:
			return true;
		case 2:
			return !CardHelper.isDifferentColor(upper, lower);
		case 3:
			return CardHelper.isDifferentColor(upper, lower);
		case 4:
			return CardHelper.getCardType(upper) == CardHelper.getCardType(lower);
		default:
			throw new AssertionError("Unknown type rule: " + typeRule);
		}
	}

	private int getClosedCount()
	{
		return Math.min(getCurrentCard(), m_cards.size());
	}

	/**
	 * The step between open cards: space, shrunk so that the last card ends above maxBottom.
	 */
	private int getSpace()
	{
		int closed = getClosedCount();
		int open = m_cards.size() - closed;
		int room = m_maxBottom - m_rect.Y - closed * m_closedSpace - CardHelper.Instance.getCardHeight();
		if (open > 1 && m_space * (open - 1) > room)
		{
			return Math.max(room / (open - 1), 0);
		}
		return m_space;
	}

	private int getCardY(int cardIndex)
	{
		int closed = getClosedCount();
		if (cardIndex < closed)
		{
			return m_rect.Y + cardIndex * m_closedSpace;
		}
		return m_rect.Y + closed * m_closedSpace + (cardIndex - closed) * getSpace();
	}

	@Override
	public Rectangle getCardRectangle(int cardIndex)
	{
		return new Rectangle(m_rect.X, getCardY(cardIndex), CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight());
	}

	@Override
	public Rectangle draw(Object canvas)
	{
		int closed = getClosedCount();
		for (int i = 0; i < m_cards.size(); i++)
		{
			CardHelper.Instance.drawCard(i < closed ? CardHelper.BACK_BEACH : m_cards.get(i), canvas, m_rect.X, getCardY(i));
		}
		return Rectangle.Empty;
	}

	/**
	 * A press lifts the open card under the finger with the cards on it, when they make a run.
	 */
	@Override
	public int onTouch(int x, int y, boolean up, Point dragOffset, List<Integer> cards)
	{
		if (up)
		{
			return 0;
		}
		int closed = getClosedCount();
		// From the top card down, so that the topmost card under the finger is taken; the first
		// open card also takes touches above it, on the closed cards.
		for (int i = m_cards.size() - 1; i >= closed; i--)
		{
			int top = getCardY(i);
			if (i != closed && y < top)
				continue;
			if (y > top + CardHelper.Instance.getCardHeight())
				return 0;

			for (int p = i + 1; p < m_cards.size(); p++)
			{
				if (!fits(m_cards.get(p - 1), m_cards.get(p), m_dragTypeRule, m_dragValueRule))
					return 0;
			}

			dragOffset.X = x - m_rect.X;
			dragOffset.Y = y - top;
			while (m_cards.size() > i)
			{
				cards.add(m_cards.remove(i));
			}
			return 4;
		}
		return 0;
	}

	/**
	 * Only cards[0], the bottom card of the run, is checked.
	 */
	@Override
	public boolean acceptCards(int[] cards)
	{
		if (m_cards.size() == 0)
		{
			switch (m_emptyRule)
			{
			case 1:
				return true;
			case 2:
				return CardHelper.getCardValue(cards[0]) == CardHelper.CARD_KING;
			default:
				throw new AssertionError("Unknown empty rule: " + m_emptyRule);
			}
		}
		return fits(m_cards.get(m_cards.size() - 1), cards[0], m_typeRule, m_valueRule);
	}

	/**
	 * The top card when y is on it.
	 */
	@Override
	public int canAutoMove(int x, int y)
	{
		if (m_cards.size() == 0)
		{
			return 0;
		}
		int top = getCardY(m_cards.size() - 1);
		return (y >= top && y <= top + CardHelper.Instance.getCardHeight()) ? canAutoMove() : 0;
	}
}

package net.garvavex.solitaire.game.actions.moves;

import java.util.List;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.CardHelper;
import net.garvavex.solitaire.game.actions.BaseAction;

/**
 * Cards lifted from a stack that follow the finger, spacing apart, until they are dropped.
 */
public class CardsDragHandler
{
	private final CardsMoveFactory m_factory;
	private final int m_spacing;
	private int[] m_cards;
	private BaseStack m_dragStack;
	private Point m_touch;
	private Point m_offset;
	private BaseAction m_action;

	public CardsDragHandler(CardsMoveFactory factory, int spacing)
	{
		m_factory = factory;
		m_spacing = spacing;
	}

	/**
	 * offset is the touch relative to the first card.
	 */
	public void startDrag(List<Integer> cards, BaseStack stack, Point touch, Point offset)
	{
		m_cards = new int[cards.size()];
		for (int i = 0; i < m_cards.length; i++)
		{
			m_cards[i] = cards.get(i);
		}
		m_dragStack = stack;
		m_touch = touch;
		m_offset = offset;
	}

	/**
	 * Follows the finger; returns true when the cards moved.
	 */
	public boolean doDrag(int x, int y)
	{
		boolean moved = x != m_touch.X || y != m_touch.Y;
		m_touch.X = x;
		m_touch.Y = y;
		return moved;
	}

	/**
	 * Drops the cards on the other stack under the finger that accepts them, and returns true;
	 * getAction() then gives the move. Else they go back to their stack, with no action.
	 */
	public boolean endDrag(BaseStack[] stacks)
	{
		for (BaseStack stack : stacks)
		{
			if (stack != m_dragStack && stack.hitTest(m_touch.X, m_touch.Y) && stack.acceptCards(m_cards))
			{
				m_action = m_factory.makeDrop(m_cards, m_dragStack, stack,
						new Point(m_touch.X - m_offset.X, m_touch.Y - m_offset.Y));
				return true;
			}
		}
		for (int card : m_cards)
		{
			m_dragStack.addCard(card);
		}
		return false;
	}

	public BaseAction getAction()
	{
		return m_action;
	}

	public int[] getCards()
	{
		return m_cards;
	}

	public BaseStack getDragStack()
	{
		return m_dragStack;
	}

	public void draw(Object canvas)
	{
		int x = m_touch.X - m_offset.X;
		int y = m_touch.Y - m_offset.Y;
		for (int card : m_cards)
		{
			CardHelper.Instance.drawCard(card, canvas, x, y);
			y += m_spacing;
		}
	}

	public Rectangle getBounds()
	{
		return new Rectangle(m_touch.X - m_offset.X, m_touch.Y - m_offset.Y,
				CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight() + m_spacing * (m_cards.length - 1));
	}
}

package net.garvavex.solitaire.game.actions.moves;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.CardHelper;

/**
 * Cards sliding in a straight line at speed pixels a second, each drawn spacing lower than the one
 * before.
 */
class CardsSlide
{
	private final int[] m_cards;
	private final int m_speed;
	private final int m_spacing;
	private double m_x;
	private double m_y;
	private Point m_end;

	CardsSlide(int[] cards, int speed, int spacing)
	{
		m_cards = cards;
		m_speed = speed;
		m_spacing = spacing;
	}

	/**
	 * Where the next card put on the stack goes.
	 */
	static Point getNextCardPoint(BaseStack stack)
	{
		Rectangle rect = stack.getCardRectangle(stack.getCardsCount());
		return new Point(rect.X, rect.Y);
	}

	/**
	 * Places the cards at start, to slide to end.
	 */
	void setPath(Point start, Point end)
	{
		m_x = start.X;
		m_y = start.Y;
		m_end = end;
	}

	/**
	 * Moves the cards by the distance covered in the time given; returns true once they are at the
	 * end.
	 */
	boolean advance(long deltaNanoseconds)
	{
		double dx = m_end.X - m_x;
		double dy = m_end.Y - m_y;
		double distance = Math.sqrt(dx * dx + dy * dy);
		double step = deltaNanoseconds / 1.0e9 * m_speed;
		if (step >= distance)
		{
			m_x = m_end.X;
			m_y = m_end.Y;
			return true;
		}
		m_x += dx / distance * step;
		m_y += dy / distance * step;
		return false;
	}

	void draw(Object canvas)
	{
		int x = (int)Math.round(m_x);
		int y = (int)Math.round(m_y);
		for (int card : m_cards)
		{
			CardHelper.Instance.drawCard(card, canvas, x, y);
			y += m_spacing;
		}
	}
}

package net.garvavex.solitaire.game.actions.moves;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.actions.BaseAction;

/**
 * Puts cards a drag lifted back on their stack. It is not reversible, so it is never recorded and
 * never undone.
 */
class CardsReturn extends BaseAction
{
	private final int[] m_cards;
	private final BaseStack m_stack;
	private final Point m_dropPoint;
	private final CardsSlide m_slide;

	CardsReturn(int[] cards, BaseStack stack, Point dropPoint, CardsSlide slide)
	{
		super(false);
		m_cards = cards;
		m_stack = stack;
		m_dropPoint = dropPoint;
		m_slide = slide;
		if (slide != null)
		{
			slide.setPath(dropPoint, dropPoint);
		}
	}

	@Override
	public boolean drawable()
	{
		return m_slide != null && (starting() || running());
	}

	@Override
	public Rectangle doDraw(Object canvas)
	{
		m_slide.draw(canvas);
		return Rectangle.Empty;
	}

	@Override
	protected void doStartRedo()
	{
		if (m_slide != null)
		{
			m_slide.setPath(m_dropPoint, CardsSlide.getNextCardPoint(m_stack));
		}
	}

	@Override
	protected boolean doProcessRedo(long deltaNanoseconds)
	{
		return m_slide == null || m_slide.advance(deltaNanoseconds);
	}

	@Override
	protected void doFinishRedo()
	{
		for (int card : m_cards)
		{
			m_stack.addCard(card);
		}
	}

	@Override
	protected void doStartUndo()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean doProcessUndo(long deltaNanoseconds)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doFinishUndo()
	{
		throw new UnsupportedOperationException();
	}
}

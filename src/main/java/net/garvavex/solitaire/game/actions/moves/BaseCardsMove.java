package net.garvavex.solitaire.game.actions.moves;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseGame;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.actions.BaseAction;

/**
 * Moves cards from one stack to another and opens the new top card of the source, reporting to the
 * game when done and when undone.
 */
public class BaseCardsMove extends BaseAction
{
	private final BaseGame m_game;
	private final int[] m_cards;
	private final BaseStack m_fromStack;
	private final BaseStack m_toStack;
	private final Point m_dropPoint;
	private final CardsSlide m_slide;

	private boolean m_onFromStack;
	private int m_fromCurrentCard;
	private boolean m_openedCard;

	/**
	 * The cards are still on fromStack when dropPoint is null, else a drag lifted them from it and
	 * dropped them at dropPoint. slide is null when the cards do not slide.
	 */
	BaseCardsMove(BaseGame game, int[] cards, BaseStack fromStack, BaseStack toStack, Point dropPoint, CardsSlide slide)
	{
		m_game = game;
		m_cards = cards;
		m_fromStack = fromStack;
		m_toStack = toStack;
		m_dropPoint = dropPoint;
		m_slide = slide;
		m_onFromStack = dropPoint == null;
		if (slide != null && dropPoint != null)
		{
			// Dropped cards wait where they were dropped.
			slide.setPath(dropPoint, dropPoint);
		}
	}

	public BaseStack getFromStack()
	{
		return m_fromStack;
	}

	public BaseStack getToStack()
	{
		return m_toStack;
	}

	/**
	 * True when the move opened the new top card of the source.
	 */
	public boolean openedCard()
	{
		return m_openedCard;
	}

	@Override
	public boolean drawable()
	{
		return m_slide != null && (running() || (getState() == STATE_START_REDO && !m_onFromStack));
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
		// Kept for undo, from before the move opens a card.
		m_fromCurrentCard = m_fromStack.getCurrentCard();
		Point start = m_dropPoint;
		if (m_onFromStack)
		{
			m_fromStack.removeCards(m_cards.length);
			start = CardsSlide.getNextCardPoint(m_fromStack);
		}
		if (m_slide != null)
		{
			m_slide.setPath(start, CardsSlide.getNextCardPoint(m_toStack));
		}
	}

	@Override
	protected void doStartUndo()
	{
		m_toStack.removeCards(m_cards.length);
		if (m_slide != null)
		{
			m_slide.setPath(CardsSlide.getNextCardPoint(m_toStack), CardsSlide.getNextCardPoint(m_fromStack));
		}
	}

	@Override
	protected boolean doProcessRedo(long deltaNanoseconds)
	{
		return m_slide == null || m_slide.advance(deltaNanoseconds);
	}

	@Override
	protected boolean doProcessUndo(long deltaNanoseconds)
	{
		return m_slide == null || m_slide.advance(deltaNanoseconds);
	}

	@Override
	protected void doFinishRedo()
	{
		// A current card past the last card means no card is open: the new top card opens.
		int count = m_fromStack.getCardsCount();
		m_openedCard = m_fromStack.getCurrentCard() >= count && count > 0;
		if (m_openedCard)
		{
			m_fromStack.setCurrentCard(count - 1);
		}
		for (int card : m_cards)
		{
			m_toStack.addCard(card);
		}
		m_onFromStack = false;
		m_game.onCardsMoveDone(this);
	}

	@Override
	protected void doFinishUndo()
	{
		for (int card : m_cards)
		{
			m_fromStack.addCard(card);
		}
		m_fromStack.setCurrentCard(m_fromCurrentCard);
		m_onFromStack = true;
		m_game.onCardsMoveUndone(this);
	}
}

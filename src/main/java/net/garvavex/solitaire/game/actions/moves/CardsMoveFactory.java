package net.garvavex.solitaire.game.actions.moves;

import net.garvavex.monoHelper.Point;
import net.garvavex.solitaire.game.BaseGame;
import net.garvavex.solitaire.game.BaseStack;

/**
 * Builds the actions of the moves, without animation; AnimatedCardsMoveFactory slides them instead.
 */
public class CardsMoveFactory
{
	private final BaseGame m_game;

	public CardsMoveFactory(BaseGame game)
	{
		m_game = game;
	}

	/**
	 * Moves cards that are still on from.
	 */
	public BaseCardsMove makeMove(int[] cards, BaseStack from, BaseStack to)
	{
		return new BaseCardsMove(m_game, cards, from, to, null, makeSlide(cards));
	}

	public BaseCardsMove makeMove(int card, BaseStack from, BaseStack to)
	{
		return makeMove(new int[] { card }, from, to);
	}

	/**
	 * Moves cards that a drag lifted from from and dropped at dropPoint.
	 */
	BaseCardsMove makeDrop(int[] cards, BaseStack from, BaseStack to, Point dropPoint)
	{
		return new BaseCardsMove(m_game, cards, from, to, dropPoint, makeSlide(cards));
	}

	/**
	 * How the cards of an action slide: here not at all.
	 */
	CardsSlide makeSlide(int[] cards)
	{
		return null;
	}
}

package net.garvavex.solitaire.game.actions.moves;

import net.garvavex.solitaire.game.BaseGame;

/**
 * Builds moves whose cards slide at speed pixels a second, drawn spacing apart while they move.
 */
public class AnimatedCardsMoveFactory extends CardsMoveFactory
{
	private final int m_speed;
	private final int m_spacing;

	public AnimatedCardsMoveFactory(BaseGame game, int speed, int spacing)
	{
		super(game);
		m_speed = speed;
		m_spacing = spacing;
	}

	@Override
	CardsSlide makeSlide(int[] cards)
	{
		return new CardsSlide(cards, m_speed, m_spacing);
	}
}

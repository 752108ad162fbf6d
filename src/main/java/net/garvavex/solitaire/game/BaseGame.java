package net.garvavex.solitaire.game;

import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.actions.moves.BaseCardsMove;

/**
 * A card game on the table, which the screen draws, times, touches and saves.
 */
public abstract class BaseGame
{
	/**
	 * The factor the cards are scaled by to fit the screen.
	 */
	protected float m_scale = 1.0f;

	/**
	 * Milliseconds a restored game had already been played.
	 */
	protected int m_timeShift;

	public float getScale()
	{
		return m_scale;
	}

	/**
	 * Milliseconds played: the game clock plus the time shift.
	 */
	public int getTime()
	{
		return GameTime.getNow() + m_timeShift;
	}

	/**
	 * Starts the clock again from 0; a subclass then deals, or restores the saved game when
	 * load is set, setting the time shift to the time it had been played.
	 */
	public void deal(boolean load)
	{
		GameTime.reset();
		m_timeShift = 0;
	}

	public abstract void setTimerMode(boolean timerMode);
	public abstract void setSaveScore(boolean saveScore);
	public abstract boolean getTimerMode();
	public abstract int getScoreMode();
	public abstract void setScoreMode(int scoreMode);
	public abstract int getScore();
	public abstract boolean isFinished();
	public abstract void checkFinished();

	/**
	 * canvas is the Canvas the cards are drawn on.
	 */
	public abstract Rectangle draw(Object canvas);
	public abstract Rectangle getDragRectangle();
	public abstract void save();
	public abstract void undoLastMove();

	/**
	 * Returns true when the table must be redrawn.
	 */
	public abstract boolean onTouch(int screenX, int screenY, boolean down, boolean up, boolean twice);

	public abstract void onCardsMoveDone(BaseCardsMove move);
	public abstract void onCardsMoveUndone(BaseCardsMove move);

	public abstract boolean isPlayingAnimation();

	/**
	 * Plays one frame; returns false once the animation is over.
	 */
	public abstract boolean playAnimation();
}

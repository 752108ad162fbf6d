package net.garvavex.solitaire.game;

import android.os.SystemClock;

/**
 * The game clock: milliseconds since reset(), less the time spent paused. It is read as of the
 * last updateNow(), so the time shown steps with the update loop.
 */
public final class GameTime
{
	private static long s_start = SystemClock.uptimeMillis();
	private static boolean s_paused;
	private static int s_now;

	public static void updateNow()
	{
		if (!s_paused)
		{
			s_now = (int)(SystemClock.uptimeMillis() - s_start);
		}
	}

	public static void pause()
	{
		updateNow();
		s_paused = true;
	}

	/**
	 * Carries on from the time reached at pause().
	 */
	public static void resume()
	{
		if (s_paused)
		{
			s_start = SystemClock.uptimeMillis() - s_now;
			s_paused = false;
		}
	}

	/**
	 * Starts again from 0, running, also when paused (a won game pauses the clock).
	 */
	public static void reset()
	{
		s_start = SystemClock.uptimeMillis();
		s_paused = false;
		s_now = 0;
	}

	public static int getNow()
	{
		return s_now;
	}
}

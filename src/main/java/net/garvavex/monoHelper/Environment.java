package net.garvavex.monoHelper;

import android.os.SystemClock;

public final class Environment
{
	/**
	 * Milliseconds since boot, wrapping as an int does.
	 */
	public static int TickCount()
	{
		return (int)SystemClock.uptimeMillis();
	}
}

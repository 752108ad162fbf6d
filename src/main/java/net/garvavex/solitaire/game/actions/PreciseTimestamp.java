/*
 * Scales the environment tick count by one million for the actions' nanosecond deltas.
 */
package net.garvavex.solitaire.game.actions;

import net.garvavex.monoHelper.Environment;

public final class PreciseTimestamp {
	public static long get(){
		return Environment.TickCount() * 1000L * 1000L;
	}
}

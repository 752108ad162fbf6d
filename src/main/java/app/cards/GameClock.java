/*
 * Keeps a pause-adjusted clock: activeTime is time since class load minus pausedDuration,
 * refreshed by updateTime only while pauseStart is zero.
 */
package app.cards;

public abstract class GameClock {
    public static final long startTime = System.currentTimeMillis();
    public static long activeTime;

    public static long pauseStart = 0, pausedDuration = 0;

    public static void updateTime() {
        if (pauseStart == 0) {
            activeTime = System.currentTimeMillis() - startTime - pausedDuration;
        }
    }
}

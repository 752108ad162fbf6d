package timer;

import android.os.Handler;

import net.garvavex.klondike.KlondikeActivity;

/**
 * The game loop of KlondikeActivity: each tick refreshes the game and posts the next one.
 */
public final class TimerRunnable implements Runnable {
    /**
     * About 50 frames a second, so that the card slides look smooth.
     */
    public static final long PERIOD = 20L;

    public final KlondikeActivity activity;
    public final Handler handler;

    public TimerRunnable(KlondikeActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        activity.refreshGameState();
        handler.postDelayed(this, PERIOD);
    }
}

package app.executor;

import android.os.Handler;

import androidx.lifecycle.m0_2;

import java.util.concurrent.Executor;

/**
 * This {@link Executor} posts the {@link Runnable} passed to {@link #execute(Runnable)} to the
 * {@link Handler} held by the given {@link m0_2}.
 */
public final class HandlerExecutor implements Executor {
    /**
     * Tasks run on the thread of the Handler's Looper. execute() returns after posting and does
     * not wait.
     */
    public final m0_2 holder;

    /**
     * @param holder holds the Handler used for posting tasks.
     */
    public HandlerExecutor(m0_2 holder) {
        this.holder = holder;
    }

    /**
     * Posts the given command to the holder's Handler.
     *
     * @param command the runnable task
     */
    @Override
    public final void execute(Runnable command) {
        ((Handler) holder.b).post(command);
    }
}

package com.calroto.sdk.internal.utils.timer;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Repeater implements Runnable {
    private final AtomicReference<ScheduledFuture> scheduledFuture = new AtomicReference<ScheduledFuture>(null);
    private final ScheduledThreadPoolExecutor executor;

    public Repeater(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Stops the timer, interrupting the current iterative task if it's running.
     */
    public final void cancel() {
        // Retries until this thread swaps out the same future it read, so two racing callers never
        // both cancel it. cancel(true) interrupts a run in progress.
        while (true) {
            ScheduledFuture future = scheduledFuture.get();
            if (future == null) return;
            if (scheduledFuture.compareAndSet(future, null)) {
                future.cancel(true);
                return;
            }
        }
    }

    /**
     * Starts the repeater at the given interval in milliseconds, replacing any
     * previously scheduled run.
     */
    public final void start(long intervalMillis) {
        ScheduledFuture future = null;
        // If another thread installs a future between cancel() and the swap, the swap fails. The
        // loop then cancels its own newly scheduled future and tries again, so at most one
        // schedule stays live.
        do {
            if (future != null) {
                future.cancel(true);
            }
            cancel();
            // The first run comes one full interval after start, not immediately.
            future = executor.scheduleAtFixedRate(this, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        } while (! scheduledFuture.compareAndSet(null, future));
    }

    /**
     * Returns true if the repeater timer is actively firing tasks. Will return
     * false if the timer has been cancelled.
     */
    public final boolean isRunning() {
        return scheduledFuture.get() != null;
    }
}

package com.calroto.execution.backoff;

/**
 * Delays between the attempts of a retrying task: they start at half a second and double up to a
 * minute, until the timeout since the first attempt has passed.
 */
public class BackOff {
    /** Returned when no more attempts are to be made. */
    public static final long STOP = -1L;

    private static final long INITIAL_DELAY = 500L;
    private static final long MAX_DELAY = 60000L;

    private final long timeout;
    private long start = -1L;
    private long delay = INITIAL_DELAY;

    BackOff(long timeout) {
        this.timeout = timeout;
    }

    /**
     * @return milliseconds to wait before the next attempt, or {@link #STOP}
     */
    public synchronized long nextBackOffMillis() {
        long now = System.currentTimeMillis();
        if (start < 0) {
            start = now;
        }
        if (now - start + delay > timeout) {
            return STOP;
        }
        long next = delay;
        delay = Math.min(delay * 2, MAX_DELAY);
        return next;
    }

    public static class Builder {
        private long timeout;

        /**
         * @param timeout milliseconds after the first retry past which no more attempts are made
         */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public BackOff build() {
            return new BackOff(timeout);
        }
    }
}

package com.calroto.execution.task;

import com.calroto.execution.backoff.BackOff;

/**
 * A task that is tried again, after the back-off's delays, for as long as it throws and the
 * back-off allows. A reported failure, or a throw once retrying is switched off, ends it at once.
 */
public abstract class RetryingTask extends Task {
    public static final int REASON_CANCELLED = 1;
    public static final int REASON_RETRY_LIMIT = 2;
    public static final int REASON_ERROR = 3;

    public interface CompleteCallback {
        void onSuccess();

        /**
         * @param reason {@link #REASON_CANCELLED}, {@link #REASON_RETRY_LIMIT} or {@link #REASON_ERROR}
         */
        void onFailure(int reason, Throwable cause);
    }

    /**
     * Told of the task's progress.
     */
    public interface ProgressListener {
    }

    private final BackOff backOff;
    private final CompleteCallback callback;
    private volatile boolean retryable = true;
    private volatile boolean cancelled;
    private volatile Thread runner;

    public RetryingTask(BackOff backOff, CompleteCallback callback, ProgressListener progress, Object args) {
        super(args);
        this.backOff = backOff;
        this.callback = callback;
    }

    protected void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    /**
     * Stops the task: it ends with {@link #REASON_CANCELLED} instead of trying again.
     */
    public void cancel() {
        cancelled = true;
        Thread thread = runner;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public final void run() {
        runner = Thread.currentThread();
        int reason = 0;
        Throwable cause = null;
        try {
            while (true) {
                if (cancelled) {
                    reason = REASON_CANCELLED;
                    break;
                }
                TaskFailure failure;
                try {
                    failure = attempt();
                } catch (Exception e) {
                    failure = null;
                    cause = e;
                }
                if (cause == null) {
                    if (failure != null) {
                        reason = REASON_ERROR;
                        cause = failure.getCause();
                    }
                    break;
                }
                if (cancelled) {
                    reason = REASON_CANCELLED;
                    break;
                }
                if (!retryable) {
                    reason = REASON_ERROR;
                    break;
                }
                long delay = backOff.nextBackOffMillis();
                if (delay == BackOff.STOP) {
                    reason = REASON_RETRY_LIMIT;
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // an interrupt, from cancel() or a shutdown, ends the loop
                    reason = REASON_CANCELLED;
                    break;
                }
                cause = null;
            }
        } finally {
            runner = null;
            Thread.interrupted();
        }
        if (reason == 0) {
            callback.onSuccess();
        } else {
            callback.onFailure(reason, cause);
        }
    }
}

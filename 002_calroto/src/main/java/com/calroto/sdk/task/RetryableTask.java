package com.calroto.sdk.task;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.calroto.common.retry.RetryPolicy;

public abstract class RetryableTask<Targs, Tresults> extends Task<Targs, Tresults> {

    public interface Listener {
        /**
         * Called when the task has started.
         *
         * @param task The task that has started.
         */
        void onStart(RetryableTask task);

        /**
         * Called when the task has succeeded.
         * @param task The task that has succeeded.
         */
        void onSuccess(RetryableTask task);

        /**
         * Called when the task has failed.
         *
         * @param task The task that has failed.
         * @param reason Reason the task has failed.
         */
        void onFailure(RetryableTask task, FailureReason reason, Throwable exception);

        /**
         * Called when the task is about to be retried.
         *
         * @param task The task that will be retried.
         */
        void onRetry(RetryableTask task, long nextAttemptTimeMs, Throwable exception);
    }

    public enum FailureReason {
        CANCELLED,      // The task was cancelled
        RETRY_LIMIT,    // The retry limit was reached
        ERROR           // A non-retryable error occurred which fails permanently
    }

    private final RetryPolicy backoffPolicy;
    private final Listener listener;
    private final AtomicInteger attemptCount = new AtomicInteger(0);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean failed = new AtomicBoolean(false);
    private final AtomicReference<Thread> runningThread = new AtomicReference<Thread>();

    public RetryableTask(RetryPolicy backoffPolicy, Listener listener, Targs input) {
        super(input);
        this.backoffPolicy = backoffPolicy;
        this.listener = listener;
    }

    /**
     * Cancels this task.
     *
     * @param interruptIfRunning Interrupt if it the task is in progress.
     */
    public void cancel(boolean interruptIfRunning) {
        // The flag is set before the interrupt, so the woken loop sees it on its next check.
        cancelled.set(true);
        if (interruptIfRunning) {
            Thread thread = runningThread.get();
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * Returns true if this task has been cancelled.
     *
     * @return true if this task has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Returns true if this task has failed permanently.
     *
     * @return true if this task has failed permanently.
     */
    public boolean isFailed() {
        return failed.get();
    }

    public Task markReady() {
        setState(1);
        return this;
    }

    @Override
    public void run() {
        // Recorded before any work so that cancel(true) can interrupt this thread during execute
        // or the backoff sleep.
        runningThread.set(Thread.currentThread());
        // An unbuilt task at -1 is made ready here, so run() works without a prior markReady().
        if (getState() == -1) markReady();

        // onStart fires even when the readiness check below then fails the task.
        if (listener != null) listener.onStart(this);
        if (getState() != 1) {
            addException(new TaskException(this, null, "Task run while not ready"));
        } else {
            try {
                setState(2);
                while (!isCancelled()) {
                    try {
                        // Counted before execute runs, so an attempt that throws is still counted.
                        attemptCount.incrementAndGet();
                        results = execute(getInput());
                        break;
                    } catch (Exception e) {
                        // Consulted only after a failed attempt. A value of -1 sets failed and
                        // rethrows to the outer catch, which records the exception.
                        long nextAttemptTimeMs = backoffPolicy.nextBackoffMs();
                        // -1 means no further retries are allowed
                        if (nextAttemptTimeMs == -1L) {
                            failed.set(true);
                            throw e;
                        }

                        if (listener != null) listener.onRetry(this, nextAttemptTimeMs, e);
                        try {
                            // An interrupt here is swallowed. The loop ends only if cancelled is
                            // set; otherwise the next attempt starts at once.
                            TimeUnit.MILLISECONDS.sleep(nextAttemptTimeMs);
                        } catch (InterruptedException e1) {
                            // We're interrupted, presumably by a call to cancel(); just loop around
                            // and break out
                        }
                    }
                }

            } catch (Exception e) {
                addException(new TaskException(this, null, "Uncaught Task exception", e));
            } finally {
                // Cleared so that a later cancel(true) does not interrupt this thread after it has
                // moved on to other work.
                runningThread.set(null);
            }
        }

        // Success needs all three: not cancelled, not failed, and no recorded exception. A cancel
        // before the first attempt leaves results unset and reports CANCELLED.
        if (!isCancelled() && !isFailed() && getExceptions().isEmpty()) {
            setState(3);
            if (listener != null) listener.onSuccess(this);
        } else {
            // Integer.MAX_VALUE marks failure or cancellation and ranks above every other state
            // number.
            setState(Integer.MAX_VALUE);

            // Get nested exception for onFailure
            Throwable cause = null;
            if (!getExceptions().isEmpty()) {
                // The cause is the one wrapped by the peeked TaskException; for "Task run while
                // not ready" it is null.
                TaskException lastError = (TaskException) getExceptions().peek();
                if (lastError != null) cause = lastError.getCause();
            }

            if (listener != null) {
                // Cancellation takes precedence over the retry limit, which takes precedence over
                // any other error.
                if (isCancelled()) {
                    listener.onFailure(this, FailureReason.CANCELLED, cause);
                } else if (isFailed()) {
                    listener.onFailure(this, FailureReason.RETRY_LIMIT, cause);
                } else {
                    listener.onFailure(this, FailureReason.ERROR, cause);
                }
            }
        }
    }
}

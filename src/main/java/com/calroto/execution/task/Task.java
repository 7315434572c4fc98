package com.calroto.execution.task;

/**
 * A unit of work run by a TaskExecutor: {@link #runTask(Object)} gets the arguments given at
 * construction and may report a failure instead of throwing.
 */
public abstract class Task implements Runnable {
    private final Object args;
    private volatile TaskFailure failure;

    protected Task(Object args) {
        this.args = args;
    }

    protected abstract Object runTask(Object args) throws Exception;

    /**
     * Records why the task failed; the first failure reported in an attempt is kept.
     */
    protected void reportError(TaskFailure failure) {
        if (this.failure == null) {
            this.failure = failure;
        }
    }

    /**
     * Runs one attempt.
     *
     * @return the failure it reported, or null
     * @throws Exception what runTask threw
     */
    final TaskFailure attempt() throws Exception {
        failure = null;
        runTask(args);
        return failure;
    }
}

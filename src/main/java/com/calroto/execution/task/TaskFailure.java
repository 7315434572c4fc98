package com.calroto.execution.task;

/**
 * Why a task failed: the task, the arguments it failed on, a message and the cause.
 */
public class TaskFailure {
    private final Task task;
    private final Object args;
    private final String message;
    private final Throwable cause;

    public TaskFailure(Task task, Object args, String message, Throwable cause) {
        this.task = task;
        this.args = args;
        this.message = message;
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}

package com.calroto.execution.task;

/**
 * A task that runs once and then calls its callback once, with success or its failure.
 */
public abstract class SimpleTask extends Task {

    public interface CompleteCallback {
        void onSuccess();

        void onFailure(Throwable cause);
    }

    private final CompleteCallback callback;

    public SimpleTask(CompleteCallback callback, Object args) {
        super(args);
        this.callback = callback;
    }

    @Override
    public final void run() {
        TaskFailure failure;
        try {
            failure = attempt();
        } catch (Throwable e) {
            callback.onFailure(e);
            return;
        }
        if (failure != null) {
            callback.onFailure(failure.getCause());
        } else {
            callback.onSuccess();
        }
    }
}

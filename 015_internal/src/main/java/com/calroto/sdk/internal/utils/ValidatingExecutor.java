/*
 * Runs a callback's background work on a given Executor and then calls onResult on that same
 * executor thread. For a ForegroundCallback, getResult is called first on the calling thread; if
 * it returns null, nothing is scheduled. Its value is then passed to onResult. A plain Callback
 * receives null. If runInBackground throws, the exception is logged and onResult is skipped.
 */
package com.calroto.sdk.internal.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class ValidatingExecutor {
    final Executor executor;

    public ValidatingExecutor(Executor executor) {
        this.executor = executor;
    }

    public final void execute(final Callback callback) {
        // The holder lets the value read here be passed into the anonymous Runnable.
        final AtomicReference<Object> foregroundResult = new AtomicReference<>(null);
        if (callback instanceof ForegroundCallback) {
            foregroundResult.set(((ForegroundCallback) callback).getResult());
            if (foregroundResult.get() == null) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    callback.runInBackground();
                } catch (Exception exception) {
                    Logging.logException(exception);
                    return;
                }
                callback.onResult(foregroundResult.get());
            }
        });
    }

    public interface Callback<T> {
        void runInBackground();

        void onResult(T result);
    }

    public interface ForegroundCallback<T> extends Callback<T> {
        T getResult();
    }
}

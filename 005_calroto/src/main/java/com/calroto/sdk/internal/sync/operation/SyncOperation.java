package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract class defining the abstract operation. The
 * class implements {@link java.lang.Runnable}.
 */
public abstract class SyncOperation implements Runnable {

    /**
     * Shared by all operations, so every instance gets a distinct id in creation order, even when
     * built on different threads.
     */
    private static AtomicLong idCounter = new AtomicLong(0);

    private long id = idCounter.getAndIncrement();
    private final TransportClient transport;
    private final SyncOperationCallback callback;
    private Queue<SyncOperationError> errors;

    public static abstract class SyncErrorParams {
    }

    public SyncOperation(final TransportClient transport,
                         final SyncOperationCallback callback) {

        this.transport = transport;
        this.callback = callback;
        // Links the callback back to this operation, so onComplete can reach results through
        // getOperation. A callback passed to two operations ends up pointing at the later one.
        if (this.callback != null) {
            this.callback.setOperation(this);
        }
    }

    /**
     * Returns the registered {@link TransportClient} object.
     *
     * @return {@link TransportClient} object.
     */
    protected final TransportClient getTransport() {
        return transport;
    }

    protected final void recordError(final TransportException transportException,
                                     final String errorMessage,
                                     final SyncErrorParams errorParams) {

        final SyncOperationError error = new SyncOperationError(getClass(), errorParams,
                transportException, errorMessage);

        // Created lazily, so getErrors returns null rather than an empty queue when nothing
        // failed.
        if (errors == null) {
            errors = new ConcurrentLinkedQueue<>();
        }
        errors.add(error);
    }

    /**
     * Returns a {@link java.util.Queue} of {@link SyncOperationError} or {@code null},
     * if there are no errors recorded.
     *
     * @return Errors during the execution of this sync operation or null if
     *         there are no errors.
     */
    public final Queue<SyncOperationError> getErrors() {
        return errors;
    }

    /**
     * The callback fires only when this is called; with no callback it does nothing.
     */
    public final void notifyCallbackDone() {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Callback which is used to notify the caller when the operation is completed.
     */
    public abstract static class SyncOperationCallback {

        private SyncOperation operation;

        public abstract void onComplete();

        protected final void setOperation(final SyncOperation syncOperation) {
            this.operation = syncOperation;
        }

        public final SyncOperation getOperation() {
            return operation;
        }
    }
}

package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SyncOp is a simple operation that interacts with a remote server and collects the errors it finds.
 */
abstract public class SyncOp implements Runnable {

    // The SyncOp hasn't started yet
    public static final int PROGRESS_START = 0;
    // The SyncOp is finished
    public static final int PROGRESS_COMPLETE = 100;

    private final Transport mTransport;
    private final SyncOperationCallback mSyncOperationCallback;
    private Queue<SyncOpError> mErrors;

    public SyncOp(Transport transport, SyncOperationCallback syncOperationCallback) {
        mTransport = transport;
        mSyncOperationCallback = syncOperationCallback;
        if (mSyncOperationCallback != null) {
            mSyncOperationCallback.setSyncOp(this);
        }
    }

    protected Transport getTransport() {
        return mTransport;
    }

    protected void addError(TransportException transportException, String errorMessage, ErrorParams errorParams) {
        SyncOpError error = new SyncOpError(this.getClass(), errorParams, transportException, errorMessage);
        if (mErrors == null) {
            mErrors = new ConcurrentLinkedQueue<>();
        }
        mErrors.add(error);
    }

    public Queue<SyncOpError> getErrors() {
        return mErrors;
    }

    /**
     * Abstract error params class. Each class that extends {@link SyncOp} must have its own and public
     * {@link ErrorParams} class with all the params related with the error that can happen during the execution of the {@link SyncOp}.
     */
    public static abstract class ErrorParams {
    }

    public abstract static class SyncOperationCallback {
        private SyncOp mSyncOp;

        protected void setSyncOp(SyncOp syncOp) {
            mSyncOp = syncOp;
        }

        public SyncOp getSyncOp() {
            return mSyncOp;
        }

        public abstract void onBeforeSync();

        public abstract void onAfterSync();

        public abstract void onSyncProgress(Integer... values);
    }

    /**
     * Notifies the callback, if any, before the {@link SyncOp} runs.
     */
    public void alertOnBeforeSync() {
        if (mSyncOperationCallback != null) {
            mSyncOperationCallback.onBeforeSync();
        }
    }

    /**
     * Notifies the callback, if any, after the {@link SyncOp} runs.
     */
    public void alertOnAfterSync() {
        if (mSyncOperationCallback != null) {
            mSyncOperationCallback.onAfterSync();
        }
    }

    /**
     * Reports the progress of the task to the callback, if any.
     *
     * @param values Progress value.
     */
    public void alertOnSyncProgress(int values) {
        if (mSyncOperationCallback != null) {
            mSyncOperationCallback.onSyncProgress(values);
        }
    }
}

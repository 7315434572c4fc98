package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.client.StatusCode;
import com.calroto.transport.client.TransportException;

/**
 * Detailed error for {@link SyncOp}
 */
public class SyncOpError extends Error {

    private final Class<? extends SyncOp> mSyncOpClass;
    private final SyncOp.ErrorParams mSyncOpErrorParams;
    private final StatusCode mCode;

    public SyncOpError(Class<? extends SyncOp> syncOpClass, SyncOp.ErrorParams syncOpErrorParams, TransportException transportException, String detailedMessage) {
        super(detailedMessage, transportException);
        mSyncOpClass = syncOpClass;
        mSyncOpErrorParams = syncOpErrorParams;
        if (transportException != null) {
            mCode = transportException.getCode();
        } else {
            mCode = null;
        }
    }

    /**
     * Gets the status code of the transport exception, if any.
     *
     * @return Status code.
     */
    public StatusCode getStatusCode() {
        return mCode;
    }

    /**
     * Gets the class that generated the error.
     *
     * @return Class of the {@link SyncOp}.
     */
    public Class getSyncOpClass() {
        return mSyncOpClass;
    }

    /**
     * Gets the params related with an error on a specific {@link SyncOp}. Each {@link SyncOp}
     * must provide its own {@link com.calroto.sdk.internal.syncrecon.sync.op.SyncOp.ErrorParams} to report
     * each type of error.
     *
     * @return {@link com.calroto.sdk.internal.syncrecon.sync.op.SyncOp.ErrorParams} or null if the current
     * {@link com.calroto.sdk.internal.syncrecon.sync.op.SyncOp} does not have specific error params.
     * @see com.calroto.sdk.internal.syncrecon.sync.op.SyncOp
     * @see SyncOpError
     */
    public Object getSyncOpErrorParams() {
        return mSyncOpErrorParams;
    }

}

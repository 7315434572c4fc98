/*
 * Bundles what went wrong in a sync operation: the operation class, its error parameters, the
 * message and cause, and the HTTP status when the cause is a TransportException.
 */
package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.HttpStatus;
import com.calroto.transport.client.TransportException;

/**
 * Class representing an error recorded by a {@link SyncOperation}.
 */
public final class SyncOperationError extends Error {

    private final HttpStatus transportErrorCode;
    private final Class<? extends SyncOperation> operationClass;
    private final SyncOperation.SyncErrorParams params;

    public SyncOperationError(final Class<? extends SyncOperation> operation,
                              final SyncOperation.SyncErrorParams params,
                              final Throwable transportException,
                              final String errorMsg) {

        super(errorMsg, transportException);
        this.operationClass = operation;
        this.params = params;

        // Any other cause, or none, leaves the status null, so callers must check
        // getTransportErrorCode before using it.
        if (transportException != null && transportException instanceof TransportException) {
            this.transportErrorCode = ((TransportException) transportException).getStatus();
        } else {
            this.transportErrorCode = null;
        }

    }

    public final HttpStatus getTransportErrorCode() {
        return transportErrorCode;
    }

    /**
     * Typed as Object; callers cast to the error class of the operation, e.g.
     * EventsFetch.EventsFetchError.
     */
    public final Object getParams() {
        return params;
    }
}

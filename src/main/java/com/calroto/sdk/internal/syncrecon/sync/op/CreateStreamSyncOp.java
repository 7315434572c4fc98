package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.messaging.Stream;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

/**
 * Creates a stream in the remote server.
 */
public class CreateStreamSyncOp extends SyncOp {

    private Stream mStream;

    public CreateStreamSyncOp(Transport transport, SyncOperationCallback opCallback) {
        super(transport, opCallback);
    }

    /**
     * Error params for {@link CreateStreamSyncOp}
     */
    public static class ErrorParams extends SyncOp.ErrorParams {
    }

    /**
     * Gets the {@link Stream} from server.
     *
     * @return Result of the operation. Null if any error has happened.
     */
    public Stream getStream() {
        return mStream;
    }

    @Override
    public void run() {
        try {
            alertOnSyncProgress(SyncOp.PROGRESS_START);
            mStream = getTransport().createStream();
            alertOnSyncProgress(SyncOp.PROGRESS_COMPLETE);
        } catch (TransportException e) {
            e.printStackTrace();
            addError(e, e.getMessage(), new ErrorParams());
        }
    }
}

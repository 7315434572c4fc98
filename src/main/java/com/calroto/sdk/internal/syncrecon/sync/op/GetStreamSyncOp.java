package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.messaging.Stream;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.UUID;

/**
 * Gets a {@link Stream}.
 */
public class GetStreamSyncOp extends SyncOp {

    private final UUID mStreamId;
    private Stream mStream;

    public GetStreamSyncOp(Transport messaging, UUID streamId, SyncOperationCallback opCallback) {
        super(messaging, opCallback);
        if (streamId == null) {
            throw new IllegalArgumentException("Stream ID cannot be null!");
        }
        mStreamId = streamId;
    }

    /**
     * Error params for {@link GetStreamSyncOp}
     */
    public static class ErrorParams extends SyncOp.ErrorParams {
        private final UUID mStreamId;

        public ErrorParams(UUID streamId) {
            mStreamId = streamId;
        }

        public UUID getStreamId() {
            return mStreamId;
        }
    }

    /**
     * Gets the stream. It can be null if this SyncOp has faced an error.
     *
     * @return Stream. Null if error has occurred
     */
    public Stream getStream() {
        return mStream;
    }

    @Override
    public void run() {
        try {
            alertOnSyncProgress(SyncOp.PROGRESS_START);
            mStream = getTransport().getStream(mStreamId);
            alertOnSyncProgress(SyncOp.PROGRESS_COMPLETE);
        } catch (TransportException e) {
            e.printStackTrace();
            addError(e, e.getMessage(), new ErrorParams(mStreamId));
        }
    }
}

package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.messaging.Stream;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.List;

/**
 * Gets the list of streams in remote server.
 */
public class GetStreamsSyncOp extends SyncOp {
    private final String mUserId;
    private List<Stream> mStreams;

    public GetStreamsSyncOp(Transport messaging, String userId, SyncOperationCallback opCallback) {
        super(messaging, opCallback);
        if (userId == null) {
            throw new IllegalArgumentException("User ID cannot be null!");
        }
        mUserId = userId;
    }

    /**
     * Error params for {@link GetStreamsSyncOp}
     */
    public static class ErrorParams extends SyncOp.ErrorParams {
        private final String mUserId;

        public ErrorParams(String userId) {
            mUserId = userId;
        }

        /**
         * @return the user identifier related with the error.
         */
        public String getUserId() {
            return mUserId;
        }
    }

    /**
     * Gets the result of the operation.
     *
     * @return List of the {@link Stream} related with the user. Null if any error is detected.
     */
    public List<Stream> getStreams() {
        return mStreams;
    }

    @Override
    public void run() {
        try {
            alertOnSyncProgress(SyncOp.PROGRESS_START);
            mStreams = getTransport().getUserStreams();
            alertOnSyncProgress(SyncOp.PROGRESS_COMPLETE);
        } catch (TransportException e) {
            e.printStackTrace();
            addError(e, e.getMessage(), new GetStreamsSyncOp.ErrorParams(mUserId));
        }
    }
}

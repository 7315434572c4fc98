package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.messaging.Stream;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes streams from server
 */
public class DeleteStreamsSyncOp extends SyncOp {
    private List<Stream> mStreams;
    private List<Stream> mDeletedStreams;


    public DeleteStreamsSyncOp(Transport transport, List<Stream> streams, SyncOperationCallback opCallback) {
        super(transport, opCallback);
        mStreams = streams;
        mDeletedStreams = new ArrayList<>();
    }

    /**
     * Error params for {@link DeleteStreamsSyncOp}
     */
    public static class ErrorParams extends SyncOp.ErrorParams {
        private Stream mStream;

        public ErrorParams(Stream stream) {
            mStream = stream;
        }

        /**
         * Gets stream related with the error.
         *
         * @return Stream.
         */
        public Stream getStream() {
            return mStream;
        }
    }

    /**
     * Gets the deleted streams. The ones that were not successfully deleted aren't going to be in this result.
     * Errors for them will be reported.
     *
     * @return Deleted streams.
     */
    public List<Stream> getDeletedStreams() {
        return mDeletedStreams;
    }

    @Override
    public void run() {
        alertOnSyncProgress(SyncOp.PROGRESS_START);
        for (Stream stream : mStreams) {
            try {
                getTransport().deleteStream(stream.getStreamId(), stream.getVersion());
                mDeletedStreams.add(stream);
            } catch (TransportException e) {
                addError(e, e.getMessage(), new ErrorParams(stream));
            }
        }
        alertOnSyncProgress(SyncOp.PROGRESS_COMPLETE);
    }
}

package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.Stream;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.UUID;

/**
 * Implementation of {@link SyncOperation} class which retrieves the information for
 * the {@link Stream} by given {@link java.util.UUID}.
 */
public class StreamLoad extends SyncOperation {

    private static final String TAG = StreamLoad.class.getSimpleName();
    private UUID streamId;
    private Stream stream;

    /**
     * Identifies the stream whose load failed.
     */
    public static final class StreamLoadError extends SyncErrorParams {

        private final UUID streamId;

        public StreamLoadError(final UUID streamId) {
            this.streamId = streamId;
        }
    }

    public StreamLoad(final TransportClient transport, final UUID streamId,
                      final SyncOperationCallback callback) {
        super(transport, callback);
        this.streamId = streamId;
    }

    /**
     * @return the loaded {@link Stream}, or null if the load has not succeeded.
     */
    public Stream getStream() {
        return stream;
    }

    @Override
    public void run() {
        try {
            // The stream is kept only on success. On failure the error carries the requested
            // streamId, so the caller can tell which load failed.
            stream = getTransport().loadStream(streamId);
            return;

        } catch (TransportException e) {
            e.printStackTrace();
            recordError(e, e.getMessage(), new StreamLoadError(streamId));
        }
    }
}

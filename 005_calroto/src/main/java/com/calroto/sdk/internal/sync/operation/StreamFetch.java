/*
 * Asks the transport for a stream with no identifying argument and keeps it for getStream; a
 * TransportException is recorded with a StreamFetchError that carries no details.
 */
package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.Stream;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

/**
 * Implements {@link SyncOperation} which retrieves selected {@link Stream}.
 */
public class StreamFetch extends SyncOperation {

    private static final String TAG = StreamFetch.class.getSimpleName();
    private Stream stream;

    public final static class StreamFetchError extends SyncErrorParams { }

    public StreamFetch(final TransportClient Transport, final SyncOperationCallback callback) {
        super(Transport, callback);
    }

    public final Stream getStream() {
        return stream;
    }

    @Override
    public void run() {
        try {
            // Assigned only when fetchStream returns, so on failure the field keeps its previous
            // value, which is null if no earlier run succeeded.
            stream = getTransport().fetchStream();

            return;
        } catch (TransportException e) {
            e.printStackTrace();
            recordError(e, e.getMessage(), new StreamFetchError());
        }
    }
}

/*
 * Fetches the list of streams from the transport and keeps it for getStreams. The user ID must be
 * non-null and is carried into the UserStreamsFetchError recorded when fetchStreams throws a
 * TransportException.
 */
package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.Stream;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.List;

/**
 * Implementation of {@link SyncOperation} class which retrieves the information for
 * the {@link Stream}-s for user by given userId.
 */
public final class UserStreamsFetch extends SyncOperation {

    private static final String TAG = StreamLoad.class.getSimpleName();
    private List<Stream> streams;
    private final String userId;

    public final static class UserStreamsFetchError extends SyncErrorParams {

        private final String userId;

        public UserStreamsFetchError(final String userId) {
            this.userId = userId;
        }
    }

    public UserStreamsFetch(final TransportClient messaging, final String userId,
                            final SyncOperationCallback callback) {

        super(messaging, callback);

        // Checked after super, so a non-null callback is already linked to this operation if this
        // throws.
        if (userId == null) {
            throw new IllegalArgumentException("User ID cannot be null!");
        }

        this.userId = userId;
    }

    public final List<Stream> getStreams() {
        return streams;
    }

    @Override
    public final void run() {
        try {
            // Left unchanged on failure, so it stays null when no earlier run succeeded.
            streams = getTransport().fetchStreams();
        } catch (TransportException e) {
            e.printStackTrace();
            recordError(e, e.getMessage(), new UserStreamsFetchError(userId));
        }
    }
}

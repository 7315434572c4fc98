package com.calroto.transport.model;

/**
 * Receives the outcomes of a sync request: each synced event, a final error or a cancellation,
 * plus the retry decision.
 */
public interface SyncListener {
    /** Called when an event has been synced. */
    void onEventSynced(String userId, String sessionToken, PersistedEvent event);

    /** Called to indicate a request which failed cannot be retried. */
    void onError(Exception e);

    /** Called to indicate a request was cancelled. */
    void onCancelled();

    /**
     * Called when an error occurs. If {@code false} is returned, the request is abandoned, else the request is retried.
     * @param throwable error
     * @return false to abandon, true to retry.
     */
    boolean shouldRetry(Throwable throwable);
}

/*
 * Sends a list of persisted events to the server through the transport client, one request per
 * event, and returns the events the server accepted. For each event, process registers a callback.
 * On success the callback copies server-assigned ids back onto the local event and stores it. On
 * failure it records a task error, and an unrecoverable failure also deletes the local copy. A
 * latch sized to the event count makes process wait until each event is counted down by a callback
 * or a failed send. Only then are the pending requests collected from the client executed.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.sync;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.util.Logger;
import com.calroto.sdk.task.DependentTask;
import com.calroto.sdk.task.TaskException;
import com.calroto.transport.model.PersistedEvent;
import com.calroto.transport.model.ServiceException;
import com.calroto.transport.model.TransportClient;
import com.network.request.PendingRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class MessageBatchSender extends DependentTask<List<PersistedEvent>,Iterable<PersistedEvent>> {
    private static final Logger.Tag TAG = Logger.tag(MessageBatchSender.class);

    private final TransportClient client;
    /**
     * May be null; every use of it inside the callbacks checks for null first.
     */
    private final SyncSupport.SyncListener listener;

    public MessageBatchSender(TransportClient client, SyncSupport.SyncListener listener, List<PersistedEvent> events) {
        super(events);
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected Iterable<PersistedEvent> process(List<PersistedEvent> events) throws Exception {
        // Holds only events whose onSuccess finished without a LayerException; failed events show
        // up only as task errors.
        final List<PersistedEvent> results = new ArrayList<PersistedEvent>(events.size());
        // One count per event, taken off in the success finally, the error finally or the catch
        // around sendEvent. With 3 events where the second throws from sendEvent, the count drops
        // from 3 to 2 at once, and the two callbacks take it to zero.
        final CountDownLatch latch = new CountDownLatch(events.size());
        final ConcurrentLinkedQueue<PendingRequest> pendingRequests = new ConcurrentLinkedQueue<PendingRequest>();
        for (final PersistedEvent event : events) {
            TransportClient.Callback<PersistedEvent> callback = new TransportClient.Callback<PersistedEvent>() {
                @Override
                public void onSuccess(PersistedEvent persistedEvent) {
                    try {
                        // Only ids present in the server response overwrite the local event's;
                        // absent ones keep their local values.
                        if (persistedEvent.hasDatabaseId()) {
                            event.setDatabaseId(persistedEvent.readDatabaseId());
                        }
                        if (persistedEvent.hasStreamId()) {
                            event.setStreamId(persistedEvent.readStreamId());
                        }
                        if (persistedEvent.hasStreamDatabaseId()) {
                            event.setStreamDatabaseId(persistedEvent.readStreamDatabaseId());
                        }

                        // An event already marked as sent is not stored again.
                        if (listener != null && !event.isSent()) {
                            listener.storeEvents(Arrays.asList(event));
                        }
                        results.add(event);
                    } catch (LayerException e) {
                        // A LayerException from copying ids or storing records the error and
                        // leaves the event out of results.
                        addError(new TaskException(MessageBatchSender.this, event, e.getMessage(), e));
                    } finally {
                        latch.countDown();
                    }
                }

                @Override
                public void onError(ServiceException e) {
                    try {
                        // Kinds not listed here add no error, but the finally still counts them
                        // down.
                        switch (e.getKind()) {
                            case RETRYABLE_RECERTIFIABLE:
                            case RETRYABLE_CHALLENGE:
                            case RETRYABLE_RIGHT_NOW:
                            case RETRYABLE_LATER:
                                addError(new TaskException(MessageBatchSender.this, event, e.getMessage(), e));
                                break;

                            case UNRECOVERABLE:
                                if (listener != null) {
                                    try {
                                        // The local copy is deleted by its database id; a failed
                                        // delete is only logged at level 6, so the error below is
                                        // still recorded.
                                        listener.deleteEvent(event.getDatabaseId());
                                    } catch (Exception ex) {
                                        if (Logger.isLoggable(6)) Logger.error(TAG, "Exception", ex);
                                    }
                                }
                                addError(new TaskException(MessageBatchSender.this, event, e.getMessage(), e));
                                break;
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            };

            try {
                // Each event is addressed by its own stream id; a null pending request is simply
                // not queued.
                PendingRequest pendingRequest = client.sendEvent(event.getStreamId(), event, callback);
                if (pendingRequest != null) {
                    pendingRequests.add(pendingRequest);
                }
            } catch (Exception e) {
                if (Logger.isLoggable(6)) Logger.error(TAG, "Exception", e);
                // A synchronous send failure is recorded against this task and counted down here,
                // so the latch does not wait on a callback for this event.
                addError(new TaskException(this, event, e.getMessage(), e));
                latch.countDown();
            }
        }
        // Blocks the calling thread with no timeout until every event has been counted down.
        latch.await();

        for (PendingRequest pendingRequest : pendingRequests) {
            // Pending requests run only after the wait, in the order they were queued.
            pendingRequest.execute();
        }

        return results;
    }
}

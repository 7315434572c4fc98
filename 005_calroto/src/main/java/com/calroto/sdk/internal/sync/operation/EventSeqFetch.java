/*
 * Looks up, for each event grouped under its stream ID, the sequence number the transport reports,
 * and collects the answers in one map keyed by event. run walks every stream entry and every event
 * in it, calling fetchSequence once per event. A TransportException for one event is recorded
 * through recordError with an EventSeqFetchError naming that stream and event, and the loop goes
 * on with the next event. getSequenceByEvent returns null until run has been called.
 */
package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.Event;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of {@link SyncOperation} class which retrieves the sequences
 * of the provided list of {@link Event}.
 * The results are grouped by {@link Event}, see {@link #getSequenceByEvent()}
 */
public class EventSeqFetch extends SyncOperation {

    private static final String TAG = EventSeqFetch.class.getSimpleName();
    /**
     * Input as given; each event is queried with the stream ID of the entry it is listed under.
     */
    final Map<UUID, List<Event>> eventsByStreamId;
    /** This is where the result is stored. */
    Map<Event, Integer> sequenceByEvent;

    public final static class EventSeqFetchError extends SyncErrorParams {

        private final UUID streamId;
        private final Event event;

        public EventSeqFetchError(final UUID streamId, final Event event) {
            this.streamId = streamId;
            this.event = event;
        }

        public final Event getEvent() {
            return event;
        }
    }

    public EventSeqFetch(final TransportClient messaging, final Map<UUID, List<Event>> eventsByStreamId,
                         final SyncOperationCallback callback) {

        super(messaging, callback);
        this.eventsByStreamId = eventsByStreamId;
    }

    public final Map<Event, Integer> getSequenceByEvent() {
        return sequenceByEvent;
    }

    @Override
    public void run() {
        // A fresh map on each run, so a repeated run drops earlier results; events whose lookup
        // failed get no entry and appear only in getErrors.
        sequenceByEvent = new HashMap<>();

        for (Map.Entry<UUID, List<Event>> streamEntry : eventsByStreamId.entrySet()) {

            final UUID streamId = streamEntry.getKey();
            final List<Event> events = streamEntry.getValue();

            for (Event event : events) {
                try {
                    final Integer seq = getTransport().fetchSequence(streamId, event);

                    sequenceByEvent.put(event, seq);

                } catch (TransportException e) {
                    e.printStackTrace();
                    recordError(e, e.getMessage(), new EventSeqFetchError(streamId, event));
                }
            }
        }
    }
}

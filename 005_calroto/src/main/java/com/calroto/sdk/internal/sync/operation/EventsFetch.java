/*
 * Fetches one event per requested sequence number from a single stream and collects them in a map
 * keyed by sequence. run calls fetchEvent for each sequence, then stamps the event with the stream
 * ID, a client sequence of 0 when none is present, and the sequence it asked for, before storing
 * it. A TransportException is recorded as an EventsFetchError for that stream and sequence, and
 * the loop continues. getEventsBySequence returns null until run has been called.
 */
package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.Event;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation of SyncOperation which retrieves the {@link Event}-s
 * for given StreamId and set of sequences. The retrieved values are grouped by
 * sequence, see {@link #getEventsBySequence()}.
 */
public class EventsFetch extends SyncOperation {

    private static final String TAG = EventsFetch.class.getSimpleName();
    private final UUID streamId;
    private final Set<Integer> sequences;
    /**  This is where the result of the operation is stored. */
    private Map<Integer, Event> eventsBySequence;

    public final static class EventsFetchError extends SyncErrorParams {

        private final UUID streamId;
        private final int sequence;

        public EventsFetchError(final UUID streamId, final int sequence) {
            this.streamId = streamId;
            this.sequence = sequence;
        }
    }

    public EventsFetch(final TransportClient messaging, final UUID streamId, final Set<Integer> sequences,
                       final SyncOperationCallback callback) {
        super(messaging, callback);

        // Both inputs are required; the superclass constructor has already run, so a non-null
        // callback is already linked to this operation when these checks throw.
        if (sequences == null) {
            throw new IllegalArgumentException("Sequences cannot be null!");
        }

        if (streamId == null) {
            throw new IllegalArgumentException("Stream ID cannot be null!");
        }

        this.streamId = streamId;
        this.sequences = sequences;
    }

    public final Map<Integer, Event> getEventsBySequence() {
        return eventsBySequence;
    }

    @Override
    public void run() {
        // Rebuilt on each run; sequences whose fetch failed are left out of the map and appear
        // only in getErrors.
        eventsBySequence = new HashMap<Integer, Event>();
        for (Integer seq : sequences) {
            try {
                final Event event = getTransport().fetchEvent(streamId, seq);

                event.setStreamId(streamId);
                if (!event.hasClientSeq()) {
                    event.setClientSeq(0);
                }
                event.setSeq(seq);
                eventsBySequence.put(event.seq, event);

            } catch (TransportException e) {
                e.printStackTrace();
                recordError(e, e.getMessage(), new EventsFetchError(streamId,
                        Integer.valueOf(seq)));
            }
        }
    }
}

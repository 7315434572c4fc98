/*
 * Posts events to their streams one at a time and records the sequence the server returns for
 * each. It walks every stream in the map and every event in its list; a transport failure on one
 * event is added to the inherited error queue with its stream and event, and posting goes on with
 * the next event.
 */
package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.messaging.Event;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Inserts {@link Event}s for each stream.
 */
public class PostEventsSyncOp extends SyncOp {
    final Map<UUID, List<Event>> mEventsByStreamId;
    Map<Event, Integer> mSequenceByEvents;

    public PostEventsSyncOp(Transport messaging, Map<UUID, List<Event>> eventsByStreamId, SyncOperationCallback opCallback) {
        super(messaging, opCallback);
        if (eventsByStreamId == null) {
            throw new IllegalArgumentException("Events by stream ID cannot be null!");
        }
        mEventsByStreamId = eventsByStreamId;
    }

    /**
     * Error params for {@link PostEventsSyncOp}
     */
    public static class ErrorParams extends SyncOp.ErrorParams {
        private final UUID mStreamId;
        private final Event mEvent;

        public ErrorParams(UUID streamId, Event event) {
            mStreamId = streamId;
            mEvent = event;
        }

        public UUID getStreamId() {
            return mStreamId;
        }

        public Event getEvent() {
            return mEvent;
        }
    }

    /**
     * Gets the sequence assigned by the server to each posted {@link Event}.
     *
     * @return Sequence of each successfully posted event.
     */
    public Map<Event, Integer> getSequenceByEvents() {
        // Null before run; afterwards, events missing from the map are the ones whose post failed,
        // each with a matching error.
        return mSequenceByEvents;
    }

    @Override
    public void run() {
        alertOnSyncProgress(SyncOp.PROGRESS_START);
        // Created per run, so a second run starts empty and posts every event again.
        mSequenceByEvents = new HashMap<>();
        for (Map.Entry<UUID, List<Event>> entry : mEventsByStreamId.entrySet()) {
            UUID streamId = entry.getKey();
            List<Event> events = entry.getValue();
            for (Event event : events) {
                try {
                    Integer seq = getTransport().postEvent(streamId, event);
                    // Keys are the Event objects themselves, so lookups depend on how Event
                    // defines equals and hashCode.
                    mSequenceByEvents.put(event, seq);
                } catch (TransportException e) {
                    e.printStackTrace();
                    addError(e, e.getMessage(), new PostEventsSyncOp.ErrorParams(streamId, event));
                }
            }
        }
        // Sent even after failures, so 100 means the loops ended, not that every post succeeded.
        alertOnSyncProgress(SyncOp.PROGRESS_COMPLETE);
    }
}

/*
 * Fetches a chosen set of events from one stream, one transport call per sequence, and collects
 * them in a map keyed by sequence. A failure for one sequence is added to the inherited error
 * queue and does not stop the loop, so callers read both getEvents and getErrors after run.
 */
package com.calroto.sdk.internal.syncrecon.sync.op;

import com.calroto.transport.messaging.Event;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Gets {@link Event}s of a stream by their sequences.
 */
public class GetEventsSyncOp extends SyncOp {

    private final UUID mStreamId;
    private final Set<Integer> mSeqIds;
    private Map<Integer, Event> mEvents;

    public GetEventsSyncOp(Transport messaging, UUID streamId, Set<Integer> seqIds, SyncOperationCallback opCallback) {
        super(messaging, opCallback);
        // Both arguments are checked here so run never has to handle a missing stream or sequence
        // set.
        if (seqIds == null) {
            throw new IllegalArgumentException("Sequences cannot be null!");
        }
        if (streamId == null) {
            throw new IllegalArgumentException("Stream ID cannot be null!");
        }
        mStreamId = streamId;
        mSeqIds = seqIds;
    }

    /**
     * Error params for {@link GetEventsSyncOp}
     */
    public static class ErrorParams extends SyncOp.ErrorParams {
        private final UUID mStreamId; // Unique identifier of the stream.
        private final int mSeq;       // Sequence of the event to obtain

        public ErrorParams(UUID streamId, int seq) {
            mStreamId = streamId;
            mSeq = seq;
        }

        public UUID getStreamId() {
            return mStreamId;
        }

        public int getSeq() {
            return mSeq;
        }
    }

    /**
     * Gets the retrieved events.
     *
     * @return Retrieved events.
     */
    public Map<Integer, Event> getEvents() {
        // Null until run is called; afterwards it holds only the sequences that were fetched.
        return mEvents;
    }

    @Override
    public void run() {
        alertOnSyncProgress(SyncOp.PROGRESS_START);
        // A fresh map each run, so a repeated run replaces earlier results instead of merging.
        mEvents = new HashMap<>();
        for (Integer seq : mSeqIds) {
            try {
                Event event = getTransport().getEvent(mStreamId, seq);
                // Keyed by the sequence the returned event reports, not by the requested one.
                mEvents.put(event.getSeq(), event);
            } catch (TransportException e) {
                e.printStackTrace();
                // The requested seq is recorded so the caller knows which sequence is absent from
                // the map.
                addError(e, e.getMessage(), new ErrorParams(mStreamId, seq));
            }
        }
        alertOnSyncProgress(SyncOp.PROGRESS_COMPLETE);
    }
}

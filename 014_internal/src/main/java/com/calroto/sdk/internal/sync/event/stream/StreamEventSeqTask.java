package com.calroto.sdk.internal.sync.event.stream;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.calroto.transport.client.SyncEvent;
import com.calroto.transport.client.SyncException;
import com.calroto.transport.client.Transport;

/**
 * Populates 'seq' values in object events.  Call {@link #getSeqByEvent()} once {@link #run()}
 * has been completed to retrieve all assigned sequence IDs.
 */
public class StreamEventSeqTask
        extends TransportTask {
    private static final String TAG = StreamEventSeqTask.class.getSimpleName();

    final Map<UUID, List<SyncEvent>> eventsByStreamId;
    Map<SyncEvent, Integer> seqByEvent;

    public StreamEventSeqTask(Transport messaging, Map<UUID, List<SyncEvent>> eventsByStreamId, TransportTask.Callback callback) {
        super(messaging, callback);
        this.eventsByStreamId = eventsByStreamId;
    }

    /**
     * Provides map of all sequence IDs assigned.  Only guaranteed to be complete once {@link #run()}
     * has been completed.
     *
     * @return sequence IDs assigned, or null if never run
     */
    public final Map<SyncEvent, Integer> getSeqByEvent() {
        return seqByEvent;
    }

    @Override
    public void run() {
        seqByEvent = new HashMap<SyncEvent, Integer>();

        for (Map.Entry<UUID, List<SyncEvent>> entry : eventsByStreamId.entrySet()) {
            final Map.Entry<UUID, List<SyncEvent>> entry_ = entry;
            final UUID streamId = entry_.getKey();
            for (SyncEvent event : entry_.getValue()) {
                try {
                    Integer seq = getTransport().getEventSeq(streamId, event);
                    seqByEvent.put(event, seq);
                } catch (SyncException syncException) {
                    final SyncException e = syncException;
                    e.printStackTrace();
                    final String s = e.getMessage();
                    final TransportTask.ErrorContext a2 = new StreamEventRef(streamId, event);
                    onError(e, s, a2);
                }
            }
        }
    }

    public static final class StreamEventRef extends TransportTask.ErrorContext {
        private final UUID streamId;
        private final SyncEvent event;

        public StreamEventRef(UUID streamId, SyncEvent event) {
            this.streamId = streamId;
            this.event = event;
        }

        /**
         * Returns the {@link SyncEvent} that could not be sequenced.
         */
        public final SyncEvent getEvent() {
            return this.event;
        }
    }
}

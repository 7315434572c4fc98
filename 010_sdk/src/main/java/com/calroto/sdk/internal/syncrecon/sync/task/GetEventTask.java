/*
 * Fetches one event by stream id and sequence number from the transport, fills in fields the reply
 * may leave unset, and saves it locally. The stream id is always overwritten from the argument. A
 * missing version becomes 0, and a missing sequence takes the requested one. A transport failure
 * is recorded as a task error and returns null without touching persistence.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.SyncEvent;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.Arrays;
import java.util.UUID;

/**
 * Get the event
 */
public class GetEventTask extends Task<GetEventTask.Arg, SyncEvent> {

    private Transport mTransport;
    private SyncMaster.Persistence mDaPersistence;

    public GetEventTask(Transport transport, SyncMaster.Persistence daPersistence, Arg arg) {
        super(arg);
        mTransport = transport;
        mDaPersistence = daPersistence;
    }

    @Override
    protected final SyncEvent execute(Arg arg) throws Exception {
        // Fetch Remote Event
        SyncEvent event = null;
        try {
            event = mTransport.getEvent(arg.getStreamId(), arg.getSeq());
        } catch (TransportException e) {
            addError(new TaskError<>(this, arg, e.getMessage(), e));
            return null;
        }
        // Update Local Event
        event.setStreamId(arg.getStreamId());
        // The defaults keep saved events complete: for example, a reply for seq 7 that carries no
        // seq and no version is saved as seq 7, version 0.
        if (!event.isSetVersion()) {
            event.setVersion(0);
        }
        if (!event.isSetSeq()) {
            event.setSeq(arg.getSeq());
        }
        // DAO save to db
        mDaPersistence.saveEvents(Arrays.asList(event));
        return event;
    }

    /**
     * Request key made of a stream id and a sequence number. The no-argument constructor leaves
     * both fields null.
     */
    public static final class Arg {
        private UUID mStreamId;
        private Integer mSeq;

        public Arg() {
        }

        public Arg(UUID streamId, Integer seq) {
            mStreamId = streamId;
            mSeq = seq;
        }

        public final UUID getStreamId() {
            return mStreamId;
        }

        public final Integer getSeq() {
            return mSeq;
        }

        @Override
        public final String toString() {
            return new StringBuilder()
                    .append("Arg")
                    .append("{")
                    .append("mStreamId=").append(mStreamId)
                    .append(", mSeq=").append(mSeq)
                    .append('}')
                    .toString();
        }
    }
}

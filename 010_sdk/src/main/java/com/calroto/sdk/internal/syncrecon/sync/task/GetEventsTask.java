/*
 * Requests many events at once, with one asynchronous transport request per stream and sequence
 * pair, and blocks until each request has answered through its callback. Successes collect in a
 * concurrent queue. Failures become task errors tagged with the failing stream and sequence. All
 * received events are saved in one persistence call and returned. The latch is sized by the
 * argument's seqCount, so that count must equal the total number of sequences in the map for the
 * wait to end.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.EventCallback;
import com.calroto.transport.client.SyncEvent;
import com.calroto.transport.client.Transport;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class GetEventsTask extends Task<GetEventsTask.Arg, Queue<SyncEvent>> {
    final Transport mTransport;
    private final SyncMaster.Persistence mDaPersistence;

    public GetEventsTask(Transport transport, SyncMaster.Persistence daPersistence, Arg arg) {
        super(arg);
        mTransport = transport;
        mDaPersistence = daPersistence;
    }

    @Override
    protected final Queue<SyncEvent> execute(Arg arg) throws Exception {
        final int seqCount = arg.getSeqCount();
        final Map<UUID, List<Integer>> streamSeqs = arg.getStreamSeqs();
        // Each callback counts down exactly once, whether it succeeds or fails, so the latch
        // reaches zero after seqCount responses.
        final CountDownLatch latch = new CountDownLatch(seqCount);
        // Callbacks may run on transport threads, so this queue is shared across threads and must
        // be thread-safe.
        final ConcurrentLinkedQueue<SyncEvent> receivedEvents = new ConcurrentLinkedQueue<>();
        // request  events from the transport layer
        for (Map.Entry<UUID, List<Integer>> entry : streamSeqs.entrySet()) {
            final UUID streamId = entry.getKey();
            for (final Integer seq : entry.getValue()) {
                EventCallback listener = new EventCallback() {
                    @Override
                    public void onEvent(SyncEvent event) {
                        receivedEvents.add(event);
                        latch.countDown();
                    }

                    @Override
                    public void onError(Exception e) {
                        // ErroredArg records which single request failed, since the task's own
                        // argument covers the whole batch.
                        addError(new TaskError<>(GetEventsTask.this, new ErroredArg(streamId, seq), e.getMessage(), e));
                        latch.countDown();
                    }
                };
                mTransport.requestEvent(streamId, seq, listener);
            }
        }

        // Waits for all event requests to get a response
        latch.await();
        // DAO save to db
        mDaPersistence.saveEvents(receivedEvents);
        // return
        return receivedEvents;
    }

    public static final class ErroredArg {
        private final UUID mStreamId;
        private final Integer mSeq;

        public ErroredArg(UUID streamId, Integer seq) {
            mStreamId = streamId;
            mSeq = seq;
        }
    }

    public static final class Arg {
        private final Map<UUID, List<Integer>> mStreamSeqs;
        private final int mSeqCount;

        /**
         * seqCount is taken as given: for example, a map {A:[1,2], B:[5]} needs a seqCount of 3.
         */
        public Arg(int seqCount, Map<UUID, List<Integer>> streamSeqs) {
            mSeqCount = seqCount;
            mStreamSeqs = streamSeqs;
        }

        public final Map<UUID, List<Integer>> getStreamSeqs() {
            return mStreamSeqs;
        }

        public final int getSeqCount() {
            return mSeqCount;
        }

        @Override
        public final String toString() {
            return new StringBuilder()
                    .append("Arg")
                    .append("{")
                    .append("mStreamSeqs=").append(mStreamSeqs)
                    .append('}')
                    .toString();
        }
    }
}

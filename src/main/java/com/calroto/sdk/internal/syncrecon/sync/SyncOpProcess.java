/*
 * Runs one sync pass as a chain of stages: delete locally deleted streams on the server, create
 * unposted streams, post unposted events, fetch the server's stream list, reconcile local streams
 * and conversations against it, then fetch event sequence numbers that are missing locally. Each
 * stage submits a SyncOp to the shared SyncOpQueue, and the next stage is started from that op's
 * onAfterSync callback. Before moving on, each stage reports to the listener through
 * alertListener, and a false return ends the chain there. Stream creation and missing-event
 * fetches fan out into several ops, and atomic counters let only the last op to finish continue.
 * Skipped and deleted counts are added to the shared SyncOpProcessResult.
 */
package com.calroto.sdk.internal.syncrecon.sync;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.persistence.EventPersistence;
import com.calroto.sdk.internal.syncrecon.sync.op.CreateStreamSyncOp;
import com.calroto.sdk.internal.syncrecon.sync.op.DeleteStreamsSyncOp;
import com.calroto.sdk.internal.syncrecon.sync.op.GetEventsSyncOp;
import com.calroto.sdk.internal.syncrecon.sync.op.GetStreamsSyncOp;
import com.calroto.sdk.internal.syncrecon.sync.op.PostEventsSyncOp;
import com.calroto.sdk.internal.syncrecon.sync.op.SyncOp;
import com.calroto.sdk.internal.syncrecon.sync.op.SyncOpError;
import com.calroto.sdk.internal.utilities.Reindexer;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.client.Transport;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Executes outbound and inbound sync with the LayerService and persists the results.
 */
public class SyncOpProcess {
    private final SyncOpProcessContract mContract;
    private final SyncOpProcessResult mResult;
    private final SyncOpQueue mSyncOpQueue;
    private final SyncOpProcessListener mSyncOpProcessListener;

    /**
     * Number of GetEventsSyncOps still outstanding in the current pass. It is reset in execute,
     * raised before fetches are submitted, and lowered as each fetch is persisted; the decrement
     * that reaches zero reports COMPLETE.
     */
    private AtomicInteger mFetchCounter;

    /**
     * At most call sites a false return from onSyncOpProcessUpdate stops the pipeline at that
     * stage. Errors are reported separately and never stop it by themselves.
     */
    public interface SyncOpProcessListener {
        public boolean onSyncOpProcessUpdate(ProcessState state, Object... data);

        public void onSyncOpProcessError(ProcessState state, SyncOpError error);
    }

    public static enum ProcessState {
        DELETE_STREAMS,
        LOAD_STREAMS,
        POST_STREAMS,
        PERSIST_POSTED_STREAMS,
        LOAD_EVENTS,
        POST_EVENTS,
        PROCESS_POSTED_EVENTS,
        FETCH_STREAMS,
        PERSIST_STREAMS,
        COMPUTE_MISSING_SEQUENCES,
        FETCH_MISSING_EVENTS,
        PERSIST_MISSING_EVENTS,
        COMPLETE
    }

    /**
     * The counters are only ever added to here and are never reset, so totals accumulate across
     * passes that share the same result object.
     */
    public interface SyncOpProcessResult {
        public AtomicLong getSkippedStreams();

        public AtomicLong getSkippedEvents();

        public AtomicLong getDeletedCount();
    }

    public interface SyncOpProcessContract {
        public int getMaxStreams();

        public int getMaxEventsPerStream();

        public String getUserId();

        public Transport getTransport();

        public EventPersistence getEventPersistence();

        public ChangeableCache getChangeableCache();

        public ChangeableTransaction getChangeableTransaction();
    }

    /**
     * Sent as the data of a COMPLETE update. PARTIAL is used only when the server's stream list
     * could not be fetched.
     */
    public static final Boolean COMPLETED_FULL = true;
    public static final Boolean COMPLETED_PARTIAL = false;

    public SyncOpProcess(SyncOpProcessContract contract,
            SyncOpProcessResult result,
            SyncOpQueue syncOpQueue,
            SyncOpProcessListener syncOpProcessListener) {
        mContract = contract;
        mResult = result;
        mSyncOpQueue = syncOpQueue;
        mSyncOpProcessListener = syncOpProcessListener;
        mFetchCounter = new AtomicInteger();
    }

    /**
     * With no listener this returns true, so the pipeline runs to the end unobserved.
     */
    protected boolean alertListener(ProcessState state, Object... data) {
        if (mSyncOpProcessListener != null) {
            return mSyncOpProcessListener.onSyncOpProcessUpdate(state, data);
        }
        return true;
    }

    /**
     * The stack trace is printed before the error is forwarded. Reporting an error never halts the
     * chain; recovery is decided by the caller.
     */
    protected void alertListenerError(ProcessState state, SyncOpError error) {
        if (error.getCause() != null) {
            error.getCause().printStackTrace();
        }
        if (mSyncOpProcessListener != null) {
            mSyncOpProcessListener.onSyncOpProcessError(state, error);
        }
    }

    /**
     * The counter is reset before the chain starts. This method can return before the work is
     * done, because every stage after a submitted op runs from queue callbacks.
     */
    public void execute() {
        mFetchCounter.set(0);
        deleteStreams();
    }

    /**
     * Preempt all requests by deleting all deleted Stream objects on the server. This prevents unnecessary synchronization with streams that don't exist.
     */
    private void deleteStreams() {
        List<Stream> toDelete = mContract.getEventPersistence().getDeletedStreams();
        // With nothing to delete, the server call is skipped and the chain goes straight on to
        // stream creation.
        if (toDelete.isEmpty()) {
            if (!alertListener(ProcessState.DELETE_STREAMS)) { return; }
            loadUnpostedStreams();
        } else {
            SyncOp deleteOp = new DeleteStreamsSyncOp(mContract.getTransport(), toDelete, new SyncOp.SyncOperationCallback() {
                @Override
                public void onBeforeSync() {
                }

                @Override
                public void onAfterSync() {
                    // Cleanup deleted Streams that were deleted on the server
                    for (Stream deleted : ((DeleteStreamsSyncOp) getSyncOp()).getDeletedStreams()) {
                        mContract.getEventPersistence().deleteStream(deleted.getDatabaseId());
                        mResult.getDeletedCount().incrementAndGet();
                    }

                    // Errors
                    Iterable<SyncOpError> errors = getSyncOp().getErrors();
                    if (errors != null) for (SyncOpError error : errors) alertListenerError(ProcessState.DELETE_STREAMS, error);

                    // The chain continues after the delete errors have been reported.
                    if (!alertListener(ProcessState.DELETE_STREAMS)) { return; }

                    loadUnpostedStreams();
                }

                @Override
                public void onSyncProgress(Integer... setProgress) {
                }
            });
            mSyncOpQueue.execute(deleteOp);
        }
    }

    /**
     * Load all unposted Streams from EventPersistence and create them on the server.
     */
    private void loadUnpostedStreams() {
        List<Stream> results = mContract.getEventPersistence().getUnpostedStreams();
        // The listener receives the list even when it is empty.
        if (!alertListener(ProcessState.LOAD_STREAMS, results)) { return; }
        if (results.isEmpty()) {
            loadOutgoingUnpostedEvents();
            return;
        }

        postStreams(results);
    }

    private void postStreams(List<Stream> streams) {

        // Callbacks can run concurrently on different pool threads, so the posted streams are
        // collected in a concurrent queue.
        final ConcurrentLinkedQueue<Stream> postedStreams = new ConcurrentLinkedQueue<>();
        // Starts at the number of streams, and every callback decrements it, including failed
        // ones. For example, with 3 streams the counter goes 3→2→1→0, and only the callback that
        // reaches 0 persists the results. loadUnpostedStreams never calls this with an empty list.
        final AtomicInteger streamPostCounter = new AtomicInteger(streams.size());

        for (final Stream stream : streams) {
            CreateStreamSyncOp syncOp = new CreateStreamSyncOp(mContract.getTransport(), new SyncOp.SyncOperationCallback() {
                @Override
                public void onBeforeSync() {
                }

                @Override
                public void onAfterSync() {

                    // Errors
                    Iterable<SyncOpError> errors = getSyncOp().getErrors();
                    if (errors != null) {
                        for (SyncOpError error : errors) {
                            alertListenerError(ProcessState.POST_STREAMS, error);

                            // Recover
                            switch (error.getStatusCode().getStatus()) {
                                case UNRECOVERABLE_SPECIFIED:
                                case UNRECOVERABLE_UNSPECIFIED:
                                    mContract.getEventPersistence().deleteStream(stream.getDatabaseId());
                                    break;
                            }
                        }
                    }

                    // Data
                    Stream postedStream = ((CreateStreamSyncOp) getSyncOp()).getStream();

                    // When the op returns no stream, that stream is simply left out. Otherwise the
                    // server's stream takes the local database id, which links it back to the
                    // local row.
                    if (postedStream != null) {
                        postedStream.setDatabaseId(stream.getDatabaseId());
                        postedStreams.add(postedStream);
                    }
                    int postsRemaining = streamPostCounter.decrementAndGet();

                    if (postsRemaining == 0) {
                        if (!alertListener(ProcessState.POST_STREAMS, postedStreams)) { return; }
                        persistPostedStreams(postedStreams);
                    }
                }

                @Override
                public void onSyncProgress(Integer... setProgress) {
                }
            });
            mSyncOpQueue.execute(syncOp);
        }
    }

    /**
     * For each created stream, the conversation is found in the cache by its local database id,
     * given the server stream id and a permanent URI, and updated in the cache. The streams are
     * then persisted.
     */
    private void persistPostedStreams(Queue<Stream> postedStreams) {
        for (Stream stream : postedStreams) {
            Uri conversationUri = mContract.getEventPersistence().getConversationObjectIdByStream(stream.getDatabaseId());
            ConversationImpl conversation = (ConversationImpl) mContract.getChangeableCache().get(conversationUri);
            conversation.updateStreamId(stream.getStreamId());
            conversation.updateId(ChangeableUri.permConversationUri(stream.getStreamId()));
            mContract.getChangeableCache().update(mContract.getChangeableTransaction(), conversation);
        }
        mContract.getEventPersistence().persistStreams(new LinkedList<>(postedStreams));

        if (!alertListener(ProcessState.PERSIST_POSTED_STREAMS, true)) { return; }
        loadOutgoingUnpostedEvents();
    }

    /**
     * Load all unposted Events from EventPersistence, create them on the server, mark them in EventPersistence as posted, and update their corresponding Message if applicable.
     */
    private void loadOutgoingUnpostedEvents() {
        List<Event> results = mContract.getEventPersistence().getUnpostedEvents();
        // The listener receives the list even when it is empty.
        if (!alertListener(ProcessState.LOAD_EVENTS, results)) { return; }
        if (results.isEmpty()) {
            fetchAllStreams();
            return;
        }

        postEvents(results);
    }

    private void postEvents(List<Event> events) {
        // Events are grouped by stream id for a single PostEventsSyncOp. Events without a stream
        // id are left out of this post, so they are not marked posted in this pass.
        Map<UUID, List<Event>> eventsByStreamId = new HashMap<>();
        for (Event event : events) {
            if (event.getStreamId() == null) continue;

            UUID streamId = event.getStreamId();
            if (!eventsByStreamId.containsKey(streamId)) {
                eventsByStreamId.put(streamId, new LinkedList<Event>());
            }
            eventsByStreamId.get(streamId).add(event);
        }

        PostEventsSyncOp syncOp = new PostEventsSyncOp(mContract.getTransport(), eventsByStreamId, new SyncOp.SyncOperationCallback() {
            @Override
            public void onBeforeSync() {
            }

            @Override
            public void onAfterSync() {

                // Errors
                Iterable<SyncOpError> errors = getSyncOp().getErrors();
                if (errors != null) {
                    for (SyncOpError error : errors) {
                        alertListenerError(ProcessState.POST_EVENTS, error);

                        // Recover
                        switch (error.getStatusCode().getStatus()) {
                            case UNRECOVERABLE_SPECIFIED:
                            case UNRECOVERABLE_UNSPECIFIED:
                                // The op's error params carry the event that failed. Deleting that
                                // event locally keeps it out of later unposted loads.
                                Event erroredEvent = ((PostEventsSyncOp.ErrorParams) error.getSyncOpErrorParams()).getEvent();
                                mContract.getEventPersistence().deleteEvent(erroredEvent.getDatabaseId());
                                break;
                        }
                    }
                }

                // Data
                Map<Event, Integer> sequencesByEvent = ((PostEventsSyncOp) getSyncOp()).getSequenceByEvents();
                if (!alertListener(ProcessState.POST_EVENTS, sequencesByEvent)) { return; }
                processPostedEvents(sequencesByEvent);
            }

            @Override
            public void onSyncProgress(Integer... setProgress) {
            }
        });

        mSyncOpQueue.execute(syncOp);
    }

    /**
     * For each posted event, the sequence is stored on the event and marked posted in persistence.
     * Member add and remove events also set the participant sequence. Message events also set the
     * message sequence and move the cached message to a permanent URI built from the stream id and
     * sequence.
     */
    private void processPostedEvents(Map<Event, Integer> seqByEvent) {
        List<ConversationImpl> conversationsToReindex = new LinkedList<>();

        for (Map.Entry<Event, Integer> entry : seqByEvent.entrySet()) {
            Event event = entry.getKey();
            Integer seq = entry.getValue();

            // Update Event
            event.setSeq(seq);
            mContract.getEventPersistence().setEventPosted(event.getDatabaseId(), seq);

            // Update Conversation Participants
            switch (event.getType()) {
                case MEMBER_ADDED:
                    mContract.getEventPersistence().setConversationParticipantSeqByEvent(event.getDatabaseId(), seq);
                    break;
                case MEMBER_REMOVED:
                    mContract.getEventPersistence().setConversationParticipantSeqByEvent(event.getDatabaseId(), seq);
                    break;
            }

            // Update Message
            switch (event.getType()) {
                case MESSAGE:
                    mContract.getEventPersistence().setMessageSeqByEvent(event.getDatabaseId(), seq);
                    Uri messageUri = mContract.getEventPersistence().getMessageObjectIdByEvent(event.getDatabaseId());
                    MessageImpl message = (MessageImpl) mContract.getChangeableCache().get(messageUri);
                    message.updateId(ChangeableUri.permMessageUri(event.getStreamId(), seq));
                    message.updateSeq(seq);
                    mContract.getChangeableCache().update(mContract.getChangeableTransaction(), message);

                    // The check keeps each touched conversation in the list once, so each
                    // conversation is reindexed only once after the loop.
                    if (!conversationsToReindex.contains(message.getConversation())) {
                        conversationsToReindex.add((ConversationImpl) message.getConversation());
                    }
                    break;
            }

        }

        // Reindex touched Conversations
        Reindexer.reindexConversationMessages(conversationsToReindex,
                mContract.getEventPersistence(),
                mContract.getChangeableCache(),
                mContract.getChangeableTransaction());

        if (!alertListener(ProcessState.PROCESS_POSTED_EVENTS, seqByEvent.keySet())) { return; }

        fetchAllStreams();
    }

    /**
     * Fetch all Streams from the server.
     */
    private void fetchAllStreams() {
        // Asks the server for all streams of the current user.
        GetStreamsSyncOp syncOp = new GetStreamsSyncOp(mContract.getTransport(), mContract.getUserId(), new SyncOp.SyncOperationCallback() {
            @Override
            public void onBeforeSync() {
            }

            @Override
            public void onAfterSync() {

                // Errors
                Iterable<SyncOpError> errors = getSyncOp().getErrors();
                if (errors != null) for (SyncOpError error : errors) alertListenerError(ProcessState.FETCH_STREAMS, error);

                // Data
                List<Stream> streams = ((GetStreamsSyncOp) getSyncOp()).getStreams();
                if (!alertListener(ProcessState.FETCH_STREAMS, streams)) { return; }
                // If we got some data, save it.
                if (streams == null) { // Data was not returned; keep client data as-is.
                    alertListener(ProcessState.COMPLETE, COMPLETED_PARTIAL);
                } else {
                    saveRefreshedStreams(streams);
                }
            }

            @Override
            public void onSyncProgress(Integer... setProgress) {
            }
        });

        mSyncOpQueue.execute(syncOp);
    }

    /**
     * Orders streams by stream id for sorting and binarySearch. Both ids must be non-null; local
     * streams without an id are skipped before the search.
     */
    private static final Comparator<Stream> BY_ID = new Comparator<Stream>() {
        @Override
        public int compare(Stream a, Stream b) {
            return a.getStreamId().compareTo(b.getStreamId());
        }
    };

    private void saveRefreshedStreams(List<Stream> streams) {

        // Holds each stream's stored server sequence as it was before persistStreams overwrites
        // it, so the fetched sequence can be compared with it afterwards.
        final Map<Stream, Integer> currentServerSeqByStreamId = new HashMap<>();

        // Sort fetched streams
        Collections.sort(streams, BY_ID);

        // Clean up old Streams and old Conversations that won't be refreshed
        List<Stream> localStreams = mContract.getEventPersistence().getAllStreams();
        // Each synced local stream that is missing from the server list has its undeleted cached
        // messages and its conversation deleted with INBOUND origin, and then its stream row is
        // removed.
        for (Stream stream : localStreams) {

            // Skip local Stream that hasn't synced with the server
            if (stream.getStreamId() == null) continue;

            // Skip local Stream that exists on the server
            if (Collections.binarySearch(streams, stream, BY_ID) >= 0) continue;

            Uri conversationUri = mContract.getEventPersistence().getConversationObjectIdByStream(stream.getDatabaseId());
            ConversationImpl conversation = (ConversationImpl) mContract.getChangeableCache().get(conversationUri);

            // Skip conversations that are already deleted
            if (conversation.isDeleted()) continue;
            // One timestamp is shared, so the messages and their conversation get the same
            // deletion time.
            Date deletionTime = new Date();

            // Delete stale messages
            List<MessageImpl> messages = mContract.getChangeableCache().getMessages(conversation);
            for (MessageImpl message : messages) {

                if (message.isDeleted()) continue;
                mContract.getChangeableCache().delete(ChangeableCache.Origin.INBOUND,
                        mContract.getChangeableTransaction(),
                        message,
                        deletionTime);
            }

            mContract.getChangeableCache().delete(ChangeableCache.Origin.INBOUND,
                    mContract.getChangeableTransaction(),
                    conversation,
                    deletionTime);

            mContract.getEventPersistence().deleteStream(stream.getDatabaseId());
        }

        // This must run before persistStreams so that it reads the previously stored sequence.
        for (Stream stream : streams) {
            currentServerSeqByStreamId.put(stream, mContract.getEventPersistence().getServerSequence(stream.getStreamId()));
        }

        mContract.getEventPersistence().persistStreams(streams);

        for (Stream stream : streams) {
            Integer currentSeq = currentServerSeqByStreamId.get(stream);

            // Reset client sequence for conversations with out of date server data
            if (currentSeq == null || stream.getSeq() > currentSeq) {
                mContract.getEventPersistence().resetClientSequence(stream.getStreamId());
            }
        }

        if (!alertListener(ProcessState.PERSIST_STREAMS, streams)) { return; }

        computeMissingSequenceNumbersForRefreshedStreams(streams);
    }

    /**
     * For each stream, every sequence from 0 to the stream's seq inclusive that is not stored
     * locally is collected, in ascending order. For example, seq 4 with existing {0,1,3} gives
     * missing {2,4}. Streams with nothing missing are dropped.
     */
    private void computeMissingSequenceNumbersForRefreshedStreams(List<Stream> streams) {
        Map<Stream, Set<Integer>> existingSeqByStream = new HashMap<>();

        for (Stream stream : streams) {
            existingSeqByStream.put(stream, mContract.getEventPersistence().getExistingStreamEventSeqs(stream.getStreamId()));
        }

        Map<Stream, Set<Integer>> missingSeqByStream = new HashMap<>();
        for (Map.Entry<Stream, Set<Integer>> entry : existingSeqByStream.entrySet()) {
            Stream existingStream = entry.getKey();

            Set<Integer> missingSeqs = new LinkedHashSet<>();
            for (int testSeq = 0; testSeq <= existingStream.getSeq(); testSeq++) {
                Set<Integer> existingSeqs = entry.getValue();
                if (!existingSeqs.contains(testSeq)) {
                    missingSeqs.add(testSeq);
                }
            }

            if (!missingSeqs.isEmpty()) {
                missingSeqByStream.put(existingStream, missingSeqs);
            }
        }

        // The listener sees the full, uncapped map.
        if (!alertListener(ProcessState.COMPUTE_MISSING_SEQUENCES, missingSeqByStream)) { return; }
        // Nothing is missing, so the pass completes fully without any fetch.
        if (missingSeqByStream.keySet().isEmpty()) {
            alertListener(ProcessState.COMPLETE, COMPLETED_FULL);
            return;
        }

        // Cap the number of queries *after* listener intercept
        Map<Stream, Set<Integer>> cappedMissingSeqByStream = new HashMap<>();
        int streamCount = 0;
        int skippedStreams = 0;
        int skippedEvents = 0;
        // Streams beyond getMaxStreams, taken in HashMap iteration order, are skipped, and all of
        // their missing events are counted. For kept streams, the lowest sequences are polled off
        // until at most getMaxEventsPerStream remain. For example, {2,4,5,9} with a cap of 2 keeps
        // {5,9} and adds 2 skipped events.
        for (Stream stream : missingSeqByStream.keySet()) {
            // The post-increment compares before counting, so with a maximum of 3 the first three
            // streams see 0, 1 and 2 and are kept.
            if (streamCount++ < mContract.getMaxStreams()) {
                LinkedList<Integer> eventSeqs = new LinkedList<>(missingSeqByStream.get(stream));
                while (eventSeqs.size() > mContract.getMaxEventsPerStream()) {
                    skippedEvents++;
                    eventSeqs.poll();
                }
                cappedMissingSeqByStream.put(stream, new LinkedHashSet<>(eventSeqs));
            } else {
                skippedStreams++;
                skippedEvents += missingSeqByStream.get(stream).size();
            }
        }
        // Added to the shared result counters, so the totals build up across passes.
        mResult.getSkippedStreams().addAndGet(skippedStreams);
        mResult.getSkippedEvents().addAndGet(skippedEvents);

        fetchComputedMissingEvents(cappedMissingSeqByStream);
    }

    private void fetchComputedMissingEvents(Map<Stream, Set<Integer>> seqByStream) {
        // The counter is raised by the total number of fetches before any are submitted, so an
        // early finisher cannot bring it to zero while others are still pending.
        mFetchCounter.addAndGet(seqByStream.keySet().size());

        for (Map.Entry<Stream, Set<Integer>> entry : seqByStream.entrySet()) {
            final UUID streamId = entry.getKey().getStreamId();
            GetEventsSyncOp syncOp = new GetEventsSyncOp(mContract.getTransport(), streamId, entry.getValue(), new SyncOp.SyncOperationCallback() {
                @Override
                public void onBeforeSync() {
                }

                @Override
                public void onAfterSync() {

                    // Errors
                    Iterable<SyncOpError> errors = getSyncOp().getErrors();
                    if (errors != null) for (SyncOpError error : errors) alertListenerError(ProcessState.FETCH_MISSING_EVENTS, error);

                    // Data
                    Map<Integer, Event> events = ((GetEventsSyncOp) getSyncOp()).getEvents();

                    // Prepare for persistence (GetEventsSyncOp doesn't do this for you.)
                    for (Event event : events.values()) {
                        event.setStreamId(streamId);
                        event.setClient_seq(0);
                    }

                    // If the listener returns false, these events are not persisted and the
                    // counter is not decremented, so COMPLETE is not reported for this pass.
                    if (!alertListener(ProcessState.FETCH_MISSING_EVENTS, streamId, events)) { return; }
                    persistFetchedMissingEvents(events);
                }

                @Override
                public void onSyncProgress(Integer... setProgress) {
                }
            });
            mSyncOpQueue.execute(syncOp);
        }
    }

    /**
     * Persists the events of one stream, then notifies the listener, whose return value is ignored
     * here.
     */
    private void persistFetchedMissingEvents(Map<Integer, Event> eventsBySeq) {
        List<Event> events = new LinkedList<>(eventsBySeq.values());

        mContract.getEventPersistence().persistEvents(events);
        alertListener(ProcessState.PERSIST_MISSING_EVENTS, events);

        // Last one out cleans up
        if (mFetchCounter.decrementAndGet() == 0) {
            alertListener(ProcessState.COMPLETE, COMPLETED_FULL);
        }
    }
}

/*
 * Chooses which event indexes to download for each persisted stream, downloads them concurrently
 * through the client, saves them through persistence, and raises the shared hasMore flag whenever
 * work is left. The first cold-sync iteration takes only the hinted partial-sync range of at most
 * the first 15 streams, and it always raises hasMore. Later iterations first trim that range to
 * the event limit. They then merge in holes around the merge bounds and older indexes for streams
 * with pending counts, fetch the result, optionally top it up through fetchUntilLimit, and write
 * back pending counts and fetch-until indexes. Both paths add the fetched count to the shared
 * progress.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.SyncReconProgress;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.utils.Log;
import com.calroto.transport.client.Client;
import com.calroto.transport.client.Event;
import com.calroto.transport.client.Stream;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.thrift.sync.EventType;
import com.calroto.transport.thrift.sync.PartialSyncHints;
import com.shared.request.RequestHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fetches events for the persisted streams.
 * <p>
 * On the first cold sync iteration the partial sync range of up to 15 streams is fetched. Otherwise the
 * remaining partial sync events, the holes between the merge bounds, and older events for streams with
 * pending events are collected, limited to the maximum number of events, fetched from the server and saved.
 * </p>
 */
public class GetEventsTask extends Task<GetEventsTask.Arg, Iterable<Event>> {
    private static final Log.Tag tag = Log.tag(GetEventsTask.class);

    private final Client client;
    private final SyncMaster.Persistence persistence;
    /**
     * Only the hasMore flag of this shared holder is used; it is set from several methods and
     * never cleared here.
     */
    private final SyncMaster.Results results;

    public GetEventsTask(final Client client, final SyncMaster.Persistence persistence,
                         final SyncMaster.Results results, final Arg arg) {
        super(arg);
        this.client = client;
        this.persistence = persistence;
        this.results = results;
    }

    /**
     * The parameters for this task
     */
    public static final class Arg {

        private final int mMaxNumberOfEvents;
        /**
         * When true, execute takes the cold-sync path, which does not consult mMaxNumberOfEvents
         * at all.
         */
        private final boolean mColdSyncFirstIteration;
        /**
         * execute calls get().addEventCount on this reference at its end, so it must already hold
         * a progress object when the task runs.
         */
        private final AtomicReference<SyncReconProgress> progress;


        /**
         * Constructs the task argument
         *
         * @param maxNumberOfEvents    max number of events to fetch
         * @param coldSyncFirstRequest indicates if this is the first iteration of a cold sync
         * @param progress             reference to the sync progress
         */
        public Arg(final int maxNumberOfEvents, final boolean coldSyncFirstRequest,
                   final AtomicReference<SyncReconProgress> progress) {
            if (maxNumberOfEvents <= 0) {
                throw new IllegalArgumentException("Max number of events should be greater than zero " + maxNumberOfEvents);
            }
            this.mMaxNumberOfEvents = maxNumberOfEvents;
            this.mColdSyncFirstIteration = coldSyncFirstRequest;
            this.progress = progress;
        }

        public int getMaxNumberOfEvents() {
            return mMaxNumberOfEvents;
        }

        public boolean getColdSyncFirstIteration() {
            return mColdSyncFirstIteration;
        }

        @Override
        public String toString() {
            return "Arg{ mMaxNumberOfEvents=" + mMaxNumberOfEvents + " mColdSyncFirstIteration=" + mColdSyncFirstIteration + " }";
        }
    }


    /**
     * Identifies one failed fetch by stream ID and index and is passed to TaskError in place of
     * the task's Arg, so an error points at a single event rather than the whole batch.
     */
    public static final class ErroredArg {
        private final UUID streamId;
        private final Integer eventIndex;

        public ErroredArg(final UUID streamId, final Integer eventIndex) {
            this.streamId = streamId;
            this.eventIndex = eventIndex;
        }
    }

    /**
     * Event indexes to fetch per stream, with their total count.
     */
    private class PendingEvents {
        /**
         * Maps stream ID to the indexes to fetch. Insertion order decides which streams and
         * indexes survive when mergeEvents or limitEvents cuts at the limit, and it also sets the
         * order in which fetchEvents issues requests.
         */
        private LinkedHashMap<UUID, LinkedHashSet<Integer>> eventsMap;
        /**
         * Expected to equal the total size of all sets in eventsMap. The collectors compute it
         * that way, and both mutators update it with the number of indexes actually added or kept.
         * fetchEvents sizes its latch from this value.
         */
        private Integer count;

        PendingEvents(final LinkedHashMap<UUID, LinkedHashSet<Integer>> eventsMap, final int count) {
            if (eventsMap == null) {
                throw new IllegalArgumentException("EventsMap cannot be null");
            }
            this.eventsMap = eventsMap;
            this.count = count;
        }

        public LinkedHashMap<UUID, LinkedHashSet<Integer>> getEventsMap() {
            return eventsMap;
        }

        public Integer getCount() {
            return count;
        }

        /**
         * Takes incoming pending events set and merges them into the current set, filling up queue to limit.
         *
         * @param pendingEvents Events to merge into this pending events
         * @param limit         Max number of events you can collect
         */
        void mergeEvents(final PendingEvents pendingEvents, final int limit, final SyncMaster.Results results) {
            // Walks the incoming streams in their map order; once count reaches the limit, hasMore
            // is raised and the remaining streams are skipped, so earlier streams win. Indexes
            // already present are not counted, since added comes from Set.add results or from the
            // change in set size.
            for (final Map.Entry<UUID, LinkedHashSet<Integer>> entry : pendingEvents.getEventsMap().entrySet()) {
                if (count >= limit) {
                    results.getHasMore().set(true);
                    break;
                }
                final LinkedHashSet<Integer> set = entry.getValue();
                int added = 0;
                // This check uses the incoming set size without discounting duplicates, so such
                // sets go through the one-by-one path. Example: limit 10, count 7, incoming
                // {5,4,3,2}. Indexes 5, 4 and 3 are added, count plus added reaches 10, hasMore is
                // set, and count becomes 10.
                if (set.size() + count > limit) {
                    if (!eventsMap.containsKey(entry.getKey())) {
                        eventsMap.put(entry.getKey(), new LinkedHashSet<Integer>());
                    }
                    for (final Integer number : set) {
                        if (eventsMap.get(entry.getKey()).add(number)) {
                            added++;
                        }
                        if (count + added >= limit) {
                            GetEventsTask.this.results.getHasMore().set(true);
                            break;
                        }
                    }
                } else {
                    if (eventsMap.containsKey(entry.getKey())) {
                        final int initialSize = eventsMap.get(entry.getKey()).size();
                        eventsMap.get(entry.getKey()).addAll(set);
                        added = eventsMap.get(entry.getKey()).size() - initialSize;
                    } else {
                        // The incoming set object is stored as is, not copied, so both
                        // PendingEvents hold the same set afterwards.
                        eventsMap.put(entry.getKey(), set);
                        added = set.size();
                    }
                }
                count += added;
            }
        }

        /**
         * If there are more than limit number of events this drops the extraneous events. Which stream
         * they are removed from depends on how many events there are in each stream and the order of the stream list.
         *
         * @param streamList List of streams in any order
         * @param limit      limit of number of events
         */
        void limitEvents(final List<Stream> streamList, final int limit, final SyncMaster.Results results) {
            // Nothing changes, including hasMore, unless count is over the limit.
            if (count <= limit) {
                return;
            }
            int newCount = 0;
            final LinkedHashMap<UUID, LinkedHashSet<Integer>> newEventsMap = new LinkedHashMap<>();
            // Rebuilds the map in streamList order. Whole sets are kept while they fit, the first
            // set that does not fit is cut to its first indexes, and the loop then stops. Entries
            // whose stream is not in streamList are dropped. Example: limit 5, with A holding 3
            // indexes followed by B holding 4. A is kept whole, B keeps its first 2, and count
            // becomes 5.
            for (final Stream stream : streamList) {
                if (newCount >= limit) {
                    break;
                }
                if (!eventsMap.containsKey(stream.getStreamId())) {
                    continue;
                }
                final LinkedHashSet<Integer> currSet = eventsMap.get(stream.getStreamId());
                if (newCount + currSet.size() <= limit) {
                    newEventsMap.put(stream.getStreamId(), currSet);
                    newCount += currSet.size();
                    continue;
                }
                final LinkedHashSet<Integer> set = new LinkedHashSet<>();
                for (final Integer number : currSet) {
                    set.add(number);
                    newCount++;
                    if (newCount >= limit) {
                        break;
                    }
                }
                if (set.size() > 0) {
                    newEventsMap.put(stream.getStreamId(), set);
                }
            }
            // We've reached our limit
            results.getHasMore().set(true);

            eventsMap = newEventsMap;
            count = newCount;
        }
    }


    @Override
    protected Iterable<Event> execute(final Arg arg) throws Exception {
        final List<Stream> streams = persistence.getStreams();
        final ConcurrentLinkedQueue<Event> queue = new ConcurrentLinkedQueue<>();
        // The first cold-sync iteration raises hasMore before anything is fetched, regardless of
        // the outcome.
        if (arg.getColdSyncFirstIteration()) {
            results.getHasMore().set(true);
            final PendingEvents pendingEvents;
            // Check number of streams; if > 15 then we only do the first 15
            if (streams.size() > 15) {
                final List<Stream> copy = new ArrayList<>(15);
                for (int i = 0; i < 15; i++) {
                    copy.add(streams.get(i));
                }
                // With nextCall false there is no persistence lookup, so every index in each
                // hinted range is requested, with no maxNumberOfEvents cap on this path.
                pendingEvents = collectColdSyncEvents(copy, false);
            } else {
                pendingEvents = collectColdSyncEvents(streams, false);
            }

            // fetchEvents blocks until every requested index has either arrived or failed; failed
            // indexes are reported one by one and are simply absent from the queue.
            queue.addAll(fetchEvents(pendingEvents.getCount(), pendingEvents.getEventsMap()));
            if (queue.size() > 0) {
                persistence.saveEvents(queue);
            }
        } else {
            // Iteration: Get all remaining events after first cold sync
            final PendingEvents pendingEvents = collectColdSyncEvents(streams, true);
            // Trimmed first so the partial-sync indexes fill the front of the batch; the merges
            // below only use whatever room is left under the same limit.
            pendingEvents.limitEvents(streams, arg.getMaxNumberOfEvents(), results);

            // Iteration: Find holes between the merge bounds
            final PendingEvents missingEvents = findMissingEvents(streams);

            // Iteration: older events for streams with pending events
            PendingEvents fetchUntilLimitPendingEvents = null;

            // Streams whose pending event count is at least 1; both the older-events collection
            // and the final hasMore loop use this set.
            final LinkedHashSet<UUID> streamsWithEvents = findStreamsWithEvents(streams);
            if (streamsWithEvents.size() > 0) {
                fetchUntilLimitPendingEvents = collectUnsyncedEvents(streamsWithEvents, streams);
            }

            // Group the collected events and fetch them
            if (missingEvents != null) {
                // Holes are merged before older events, so when room runs out it is the older
                // events that get cut.
                pendingEvents.mergeEvents(missingEvents, arg.getMaxNumberOfEvents(), results);
            }
            if (fetchUntilLimitPendingEvents != null) {
                pendingEvents.mergeEvents(fetchUntilLimitPendingEvents, arg.getMaxNumberOfEvents(), results);
            }

            if (pendingEvents.getCount() > 0) {
                queue.addAll(fetchEvents(pendingEvents.getCount(), pendingEvents.getEventsMap()));
            }

            if (queue.size() > 0) {
                // Both maps are filled only inside fetchUntilLimit. When it is skipped they stay
                // empty, no counts or fetch-until indexes are written, and every stream with
                // pending events raises hasMore below.
                final HashMap<UUID, HashSet<Event>> currMessageEventsMap = new HashMap<>();
                final HashMap<UUID, Integer> customOneUpperMap = new HashMap<>();
                // The top-up runs only when older events were requested and the batch still has
                // room under the limit.
                if (fetchUntilLimitPendingEvents != null
                        && fetchUntilLimitPendingEvents.count > 0
                        && queue.size() < arg.getMaxNumberOfEvents()) {
                    fetchUntilLimit(streams, arg.getMaxNumberOfEvents(), queue, currMessageEventsMap, customOneUpperMap);
                }

                // Saved after the top-up, so top-up events are persisted in the same call.
                persistence.saveEvents(queue);
                // Holds the new pending event count per stream, which is handed to
                // updatePendingEventCounts.
                final HashMap<UUID, Integer> mergePositions = new HashMap<>();
                for (final Stream stream : streams) {
                    int mergePositionForStream = -1;
                    // Pending events left after the fetched message events
                    if (currMessageEventsMap.containsKey(stream.getStreamId())
                            && stream.getPendingEventCount() != null) {
                        // The new pending count is the old one minus the message events queued for
                        // the stream, floored at 0. Example: 5 pending and 3 queued messages store
                        // 2; 2 pending and 3 queued messages store 0.
                        final int stillNeedToFindForStream = stream.getPendingEventCount()
                                - currMessageEventsMap.get(stream.getStreamId()).size();
                        if (stillNeedToFindForStream <= 0) {
                            mergePositionForStream = 0;
                        } else {
                            mergePositionForStream = stillNeedToFindForStream;
                        }
                        mergePositions.put(stream.getStreamId(), mergePositionForStream);
                    }

                    // Streams whose lower bound reached zero have nothing left to find
                    if (customOneUpperMap.containsKey(stream.getStreamId())) {
                        final Integer mergePosition = customOneUpperMap.get(stream.getStreamId());
                        // A recorded bound of 0 means collectMissingEvents walked down to index 0
                        // without hitting the limit, so the count is forced to 0.
                        if (mergePosition == 0) {
                            mergePositionForStream = 0;
                            mergePositions.put(stream.getStreamId(), mergePositionForStream);
                        }
                    }

                    // A stream with pending events keeps hasMore raised unless its count was just
                    // set to 0. The value -1 marks a stream with no update, and such a stream
                    // raises it too.
                    if (streamsWithEvents.contains(stream.getStreamId())) {
                        if (mergePositionForStream == 0) {
                            continue;
                        }
                        results.getHasMore().set(true);
                    }
                }
                if (mergePositions.size() > 0) {
                    persistence.updatePendingEventCounts(mergePositions);
                }
                if (customOneUpperMap.size() > 0) {
                    persistence.updateFetchUntilIndexes(customOneUpperMap);
                }
            }
        }
        // Counted on both paths, including empty batches, once the queue is final.
        arg.progress.get().addEventCount(queue.size());
        return queue;

    }


    /**
     * fetchEvents takes all of the streamIds and indexesToFetch for a batch after it is created and downloads them
     * to the queue
     */
    private ConcurrentLinkedQueue<Event> fetchEvents(final int numberOfEventsToFetTch, final Map<UUID, LinkedHashSet<Integer>> eventsMap)
            throws InterruptedException {
        // The latch must start at exactly the number of indexes in eventsMap. Every index counts
        // down once, whether on success, on error or on a synchronous exception, so a larger value
        // would leave await blocked forever.
        final CountDownLatch countDownLatch = new CountDownLatch(numberOfEventsToFetTch);
        final ConcurrentLinkedQueue<Event> queue = new ConcurrentLinkedQueue<>();
        final ConcurrentLinkedQueue<RequestHandle> ongoingCalls = new ConcurrentLinkedQueue<>();

        for (final Map.Entry<UUID, LinkedHashSet<Integer>> entry : eventsMap.entrySet()) {
            final UUID streamId = entry.getKey();
            for (final Integer eventIndex : entry.getValue()) {
                // Callbacks may complete on other threads, which is why results go into a
                // concurrent queue and completion is tracked by the latch.
                final Client.Callback listener = new Client.Callback<Event>() {
                    @Override
                    public void onSuccess(final Event event) {
                        try {
                            event.setStreamId(streamId);
                            // A missing position defaults to 0 and a missing index to the
                            // requested one, so every queued event carries the stream ID and index
                            // that collectMissingEvents reads.
                            if (!event.hasPosition()) {
                                event.setPosition(0);
                            }
                            if (!event.hasIndex()) {
                                event.setIndex(eventIndex.intValue());
                            }
                            queue.add(event);
                        } finally {
                            // Counting down in finally releases the latch even if filling in the
                            // event throws.
                            countDownLatch.countDown();
                        }
                    }

                    @Override
                    public void onError(final TransportException e) {
                        try {
                            Log.error(tag, "Exception in fetchEvents", e);
                            // The error is tied to this single stream and index through
                            // ErroredArg, and the event is left out of the queue.
                            GetEventsTask.this.reportError(new TaskError(GetEventsTask.this, new ErroredArg(streamId, eventIndex), e.getMessage(), e));
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                };
                try {
                    final RequestHandle ongoingCall = client.fetchEvent(streamId, eventIndex.intValue(), listener);
                    // Only non-null handles are kept, to be released after the wait.
                    if (ongoingCall != null) {
                        ongoingCalls.add(ongoingCall);
                    }
                } catch (final Exception e) {
                    Log.error(tag, "Exception in fetchEvents", e);
                    reportError(new TaskError(this, new ErroredArg(streamId, eventIndex), e.getMessage(), e));
                    // A synchronous failure gets no callback, so the latch is counted down here
                    // instead.
                    countDownLatch.countDown();
                }
            }
        }
        countDownLatch.await();

        // Handles are released only after every fetch has finished or failed.
        for (final RequestHandle ongoingCall : ongoingCalls) {
            ongoingCall.release();
        }

        return queue;
    }

    /**
     * findStreamsWithEvents looks for all currently synced streams and tests to see if they have a
     * pending events >= 1 and adds that to a list
     * @return List of streams to report back which ones have events
     */
    private LinkedHashSet<UUID> findStreamsWithEvents(final List<Stream> streams) {
        final LinkedHashSet<UUID> streamsWithEvents = new LinkedHashSet<>();
        for (final Stream stream : streams) {

            final Integer pendingEvents = stream.getPendingEventCount();
            // A null count is treated as no pending events; insertion order follows the stream
            // list.
            if (pendingEvents != null && pendingEvents >= 1) {
                streamsWithEvents.add(stream.getStreamId());
            }
        }
        return streamsWithEvents;
    }

    /**
     * This is for partial syncs where we may have some events but not all events. @see findStreamsWithEvents
     */
    private PendingEvents findMissingEvents(final List<Stream> streams) {
        int missingEventCount = 0;
        final LinkedHashMap<UUID, LinkedHashSet<Integer>> pendingEvents = new LinkedHashMap<>();
        for (final Stream stream : streams) {
            final int currIndex = stream.getCurrentIndex();
            // Absent bounds default to currentIndex + 1. For a stream with no bounds and no hints,
            // both loops below start at currentIndex and stop at currentIndex + 1, so nothing is
            // collected.
            final int streamMergeFromVar = (stream.getMergeFromIndex() == null) ? currIndex + 1 : stream.getMergeFromIndex();
            final int streamMergeToVar = (stream.getMergeToIndex() == null) ? currIndex + 1 : stream.getMergeToIndex();
            final int streamFetchUntilLimitNum = (stream.getFetchUntilIndex() == null) ? currIndex + 1 : stream.getFetchUntilIndex();

            PartialSyncHints partialSyncHints = null;
            if (stream.hasPartialSyncHints()) {
                partialSyncHints = stream.getPartialSyncHints();
            }
            // If there's a partialSyncStart, pull that.  Otherwise only pull to current
            final int partialSyncStart = (partialSyncHints != null && partialSyncHints.hasStartIndex()) ? partialSyncHints.getStartIndex() : currIndex + 1;

            // Skipped when mergeTo lies above the partial-sync start and mergeFrom is either 0 or
            // not above the fetch-until index.
            if ((streamMergeFromVar == 0 && streamMergeToVar > partialSyncStart)
                    || (streamMergeFromVar <= streamFetchUntilLimitNum && streamMergeToVar > partialSyncStart)) {
                continue;
            }

            final LinkedHashSet<Integer> pendingEventsByUuid = new LinkedHashSet<>();

            final Set<Integer> missingIndexes;
            // Equal bounds mean an empty merge span, so persistence is not queried.
            if (streamMergeFromVar == streamMergeToVar) {
                missingIndexes = new HashSet<>();
            } else {
                missingIndexes = persistence.getMissingIndexes(stream.getLocalId(), streamMergeFromVar, streamMergeToVar);
            }

            // Two descending ranges are collected, both inclusive and both minus the indexes in
            // missingIndexes. The first runs from just below the partial-sync start down to
            // mergeTo, and the second from just below mergeFrom down to the fetch-until index.
            // Example: start 90, mergeFrom 40, mergeTo 60 and fetch-until 30 give 89..60 and
            // 39..30, which is 40 indexes before exclusions.
            int startingEventIndex = partialSyncStart - 1;
            // Clamped so a start at or below 0 begins at index 0 rather than at a negative index.
            if (partialSyncStart <= 0) {
                startingEventIndex = 0;
            }

            for (int i = startingEventIndex; i >= streamMergeToVar; --i) {
                if (!missingIndexes.contains(i)) {
                    pendingEventsByUuid.add(i);
                }
            }

            int rollbackLimit = streamMergeFromVar - 1;
            if (streamMergeFromVar <= 0) {
                rollbackLimit = 0;
            }

            for (int i = rollbackLimit; i >= streamFetchUntilLimitNum; --i) {
                if (!missingIndexes.contains(i)) {
                    pendingEventsByUuid.add(i);
                }
            }

            if (!pendingEventsByUuid.isEmpty()) {
                pendingEvents.put(stream.getStreamId(), pendingEventsByUuid);
                missingEventCount += pendingEventsByUuid.size();
            }
        }

        // The count equals the total size of the collected sets.
        final PendingEvents pendingEventsStruct = new PendingEvents(pendingEvents, missingEventCount);

        return pendingEventsStruct;
    }

    /**
     * collectColdSyncEvents finds what events, if any, need to be filled from the partial sync hints
     * @return The pending events per stream
     */
    private PendingEvents collectColdSyncEvents(final List<Stream> streams, final boolean nextCall) {
        final LinkedHashMap<UUID, LinkedHashSet<Integer>> pendingEventsMap = new LinkedHashMap<>();
        int newPendingEventCount = 0;

        if (streams.isEmpty()) {
            final PendingEvents events = new PendingEvents(new LinkedHashMap<UUID, LinkedHashSet<Integer>>(), 0);
            return events;
        }

        for (final Stream stream : streams) {
            final LinkedHashSet<Integer> pendingEventsByUuid = new LinkedHashSet<>();
            final int currIndex = stream.getCurrentIndex();
            final int streamMergeFromVar = (stream.getMergeFromIndex() == null) ? currIndex + 1 : stream.getMergeFromIndex();
            final int streamMergeToVar = (stream.getMergeToIndex() == null) ? currIndex + 1 : stream.getMergeToIndex();
            PartialSyncHints partialSyncHints = null;
            if (stream.hasPartialSyncHints()) {
                partialSyncHints = stream.getPartialSyncHints();
            }
            // Streams without a hinted start index are skipped. So are streams whose hinted start
            // is at or above mergeFrom while mergeTo lies past currentIndex. Example: a stream at
            // index 20 with no merge bounds gets mergeFrom 21, so a hint start of 15 is not
            // skipped and indexes 20 down to 15 are collected.
            if (partialSyncHints == null || !partialSyncHints.hasStartIndex()
                    || (partialSyncHints.getStartIndex() >= streamMergeFromVar && streamMergeToVar > currIndex)) {
                continue;
            }
            final int partialSyncStart = partialSyncHints.getStartIndex();
            Set<Integer> missingIndexes = null;
            // When nextCall is false, missingIndexes stays null and the || below short-circuits
            // before reading it, so no persistence query happens.
            if (nextCall) {
                if (streamMergeFromVar == streamMergeToVar) {
                    missingIndexes = new HashSet<>();
                } else {
                    missingIndexes = persistence.getMissingIndexes(stream.getLocalId(), streamMergeFromVar, streamMergeToVar);
                }
            }
            // Collected from currentIndex down to the hinted start, inclusive.
            for (int i = currIndex; i >= partialSyncStart; --i) {
                if (!nextCall || !missingIndexes.contains(i)) {
                    ++newPendingEventCount;
                    pendingEventsByUuid.add(i);
                }
            }
            if (pendingEventsByUuid.size() > 0) {
                pendingEventsMap.put(stream.getStreamId(), pendingEventsByUuid);
            }
        }
        final PendingEvents events = new PendingEvents(pendingEventsMap, newPendingEventCount);
        return events;
    }


    /**
     * For every stream with pending events, collects the indexes below its lowest merge bound, going back
     * a number of events proportional to the pending event count.
     */
    private PendingEvents collectUnsyncedEvents(final LinkedHashSet<UUID> streamsWithEvents, final List<Stream> streams) {
        int newPendingEventCount = 0;

        final LinkedHashMap<UUID, LinkedHashSet<Integer>> pendingEventsMap = new LinkedHashMap<>();

        if (streamsWithEvents.isEmpty()) {
            final PendingEvents events = new PendingEvents(new LinkedHashMap<UUID, LinkedHashSet<Integer>>(), 0);
            return events;
        }

        // Iterates the stream list so bounds and counts come from the Stream objects. execute
        // builds the set from the same list with counts of at least 1, so getPendingEventCount is
        // non-null here.
        for (final Stream stream : streams) {
            if (!streamsWithEvents.contains(stream.getStreamId())) {
                continue;
            }
            final LinkedHashSet<Integer> pendingEventsByUuid = new LinkedHashSet<>();

            final int currIndex = stream.getCurrentIndex();
            final int streamMergeFromVar = (stream.getMergeFromIndex() == null) ? currIndex + 1 : stream.getMergeFromIndex();
            final int streamMergeToVar = (stream.getMergeToIndex() == null) ? currIndex + 1 : stream.getMergeToIndex();
            final int streamFetchUntilLimitNum = (stream.getFetchUntilIndex() == null) ? currIndex + 1 : stream.getFetchUntilIndex();

            int arbitraryOverextrapolationFactor = 100;
            if (stream.hasPartialSyncHints() && stream.getPartialSyncHints().hasMessageCount()) {
                // With a hinted message count, the factor is currentIndex divided by it in integer
                // arithmetic; otherwise it is 100.
                arbitraryOverextrapolationFactor = currIndex / stream.getPartialSyncHints().getMessageCount();
            }

            // Diff is based on the pending events count
            final int diff = stream.getPendingEventCount() * arbitraryOverextrapolationFactor;

            // Collection starts just below the lower of mergeFrom and the fetch-until index and
            // reaches back diff indexes, floored at 0. Example: currentIndex 1000 and a message
            // count of 50 give factor 20, and 3 pending give diff 60. With mergeFrom 400 and
            // fetch-until 350, indexes 349 down to 290 are collected.
            final int merge = Math.min(streamMergeFromVar, streamFetchUntilLimitNum);

            // We don't go lower than zero
            final int end = (merge - diff > 0) ? merge - diff : 0;

            final Set<Integer> missingIndexes;
            if (streamMergeFromVar == streamMergeToVar) {
                missingIndexes = new HashSet<>();
            } else {
                missingIndexes = persistence.getMissingIndexes(stream.getLocalId(), streamMergeFromVar, streamMergeToVar);
            }
            // When merge is 0, start and end are both 0, so index 0 itself is requested unless
            // excluded.
            final int start = (merge > 0) ? merge - 1 : 0;
            for (int i = start; i >= end; --i) {
                if (!missingIndexes.contains(i)) {
                    ++newPendingEventCount;
                    pendingEventsByUuid.add(i);
                }
            }
            if (pendingEventsByUuid.size() > 0) {
                pendingEventsMap.put(stream.getStreamId(), pendingEventsByUuid);
            }
        }
        final PendingEvents events = new PendingEvents(pendingEventsMap, newPendingEventCount);
        return events;
    }


    /**
     * Repeatedly collects the events still missing for the queued events and fetches them, for at most
     * 5 rounds or until nothing is missing.
     */
    private void fetchUntilLimit(final List<Stream> streams, final int limit,
                                 final ConcurrentLinkedQueue<Event> queue,
                                 final HashMap<UUID, HashSet<Event>> currMessageEventsMap,
                                 final HashMap<UUID, Integer> newCurrMapOfLow) throws InterruptedException {
        int numberOfTries = 0;
        PendingEvents missingEventsForQueue;
        // Each round rescans the whole queue, including events added in earlier rounds, so the
        // bounds and message maps reflect everything fetched so far; the caller's two maps are
        // updated every round.
        do {
            // Collect Missing events from all queued events > fetch them
            ++numberOfTries;
            missingEventsForQueue = collectMissingEvents(streams, limit, queue, currMessageEventsMap, newCurrMapOfLow);
            queue.addAll(fetchEvents(missingEventsForQueue.getCount(), missingEventsForQueue.getEventsMap()));
        } while (numberOfTries < 5 && missingEventsForQueue.getCount() > 0);
        // The count tested comes from the last round's collection, which has already been fetched.
        // hasMore is raised only when all 5 rounds still found indexes.
        if (missingEventsForQueue.getCount() > 0 && numberOfTries == 5) {
            results.getHasMore().set(true);
        }
    }

    /**
     * collectMissingEvents takes the queue of fetched events and, for every stream in it, finds a lower bound
     * and collects the indexes down to it that are neither queued nor known, up to the limit. The message
     * events of the queue are recorded per stream, and the lower bound of every stream that did not hit the
     * limit is recorded.
     */
    private PendingEvents collectMissingEvents(final List<Stream> list,
                                               final int limit,
                                               final Iterable<Event> queue,
                                               final HashMap<UUID, HashSet<Event>> currMessageEventsMap,
                                               final HashMap<UUID, Integer> newCurrMapOfLow) {
        // The first pass groups the queue per stream: queued indexes, lowest queued index, and
        // message events. Message events go into the caller's map, so they accumulate across
        // rounds.
        final Map<UUID, HashSet<Integer>> currMapOfIndexes = new HashMap<>();
        final Map<UUID, Integer> currMapOfLow = new HashMap<>();
        // queueSize counts toward the limit, so queued events use up room before any new index is
        // added.
        int queueSize = 0;
        for (final Event event : queue) {
            ++queueSize;

            final UUID uuid = event.getStreamId();

            if (!currMapOfIndexes.containsKey(uuid)) {
                currMapOfIndexes.put(uuid, new HashSet<Integer>());
            }
            currMapOfIndexes.get(uuid).add(event.getIndex());

            if (event.getType() == EventType.MESSAGE) {
                if (!currMessageEventsMap.containsKey(uuid)) {
                    currMessageEventsMap.put(uuid, new HashSet<Event>());
                }

                currMessageEventsMap.get(uuid).add(event);

            }

            if (!currMapOfLow.containsKey(uuid)) {
                currMapOfLow.put(uuid, event.getIndex());
            } else {
                if (currMapOfLow.get(uuid) > event.getIndex()) {
                    // Keep the lowest queued index
                    currMapOfLow.put(uuid, event.getIndex());
                }
            }
        }

        int newPendingEventCount = 0;

        final LinkedHashMap<UUID, LinkedHashSet<Integer>> missingEvents = new LinkedHashMap<>();
        for (final Stream stream : list) {
            // Streams without queued events are skipped
            if (!currMapOfIndexes.containsKey(stream.getStreamId())) {
                continue;
            }

            // The bound starts at the lower of mergeFrom and the lowest queued index; a null
            // mergeFrom counts as 0.
            int whoFirst = (stream.getMergeFromIndex() == null)
                    ? 0
                    : stream.getMergeFromIndex();

            whoFirst = Math.min(currMapOfLow.get(stream.getStreamId()), whoFirst);

            int queuedMessageCount = 0;
            if (currMessageEventsMap.containsKey(stream.getStreamId())) {
                queuedMessageCount = currMessageEventsMap.get(stream.getStreamId()).size();
            }
            final Integer pendingEventCount = stream.getPendingEventCount();
            // If not all pending messages are queued, move the lower bound back proportionally
            if (pendingEventCount != null && queuedMessageCount < pendingEventCount) {
                int arbitraryOverextrapolationFactor = 51;

                if (stream.hasPartialSyncHints() && stream.getPartialSyncHints().hasMessageCount()) {
                    arbitraryOverextrapolationFactor = stream.getCurrentIndex() / stream.getPartialSyncHints().getMessageCount();
                }
                int newLow = whoFirst;
                // Example: bound 200, 4 pending, 1 queued message and no hints gives 3 * 51 = 153,
                // which lowers the bound to 47. With 5 pending, 4 * 51 = 204 is not below 200, so
                // the bound becomes 0.
                int whoSaid = (stream.getPendingEventCount() - queuedMessageCount) * arbitraryOverextrapolationFactor;

                if (newLow > whoSaid) {
                    newLow -= whoSaid;
                } else {
                    newLow = 0;
                }
                whoFirst = newLow;
            } else {
                // All pending messages are queued: lower the bound to their lowest target index
                final HashSet<Event> messages = currMessageEventsMap.get(stream.getStreamId());
                // Null when no message events are queued for the stream; the bound is then
                // unchanged.
                if (messages != null) {
                    for (final Event event : messages) {
                        if (event.getTargetIndex() < whoFirst) {
                            whoFirst = event.getTargetIndex();
                        }
                    }
                }
            }

            final LinkedHashSet<Integer> list1 = new LinkedHashSet<>();

            boolean reached = false;
            Set<Integer> missingIndexes = null;

            // Walks down from currentIndex to the bound, skipping queued indexes and anything
            // inside [mergeFrom, mergeTo), where null bounds mean currentIndex + 1. What remains
            // is added unless getMissingIndexes lists it, and that is queried at most once per
            // stream.
            for (int nextIndex = stream.getCurrentIndex(); nextIndex >= whoFirst; nextIndex--) {
                // We've exceeded our limit
                if (queueSize + newPendingEventCount >= limit) {
                    // The limit counts across all streams, so once it is hit, later streams whose
                    // walk starts stop at their first step, get no indexes and have no bound
                    // recorded.
                    results.getHasMore().set(true);

                    reached = true;
                    break;
                }

                if (currMapOfIndexes.get(stream.getStreamId()).contains(nextIndex)) {
                    continue;
                }

                final int fetchFromIndex = stream.getMergeFromIndex() != null ? stream.getMergeFromIndex() : stream.getCurrentIndex() + 1;
                final int fetchToIndex = stream.getMergeToIndex() != null ? stream.getMergeToIndex() : stream.getCurrentIndex() + 1;
                if (nextIndex < fetchFromIndex || nextIndex >= fetchToIndex) {
                    if (missingIndexes == null) {
                        missingIndexes = persistence.getMissingIndexes(stream.getLocalId(), fetchFromIndex, fetchToIndex);
                    }
                    if (!missingIndexes.contains(nextIndex)) {
                        ++newPendingEventCount;
                        list1.add(nextIndex);
                    }
                }

            }
            if (!list1.isEmpty()) {
                missingEvents.put(stream.getStreamId(), list1);
            }

            // Only bounds of completed walks are recorded. execute saves them as fetch-until
            // indexes and treats 0 as no pending events left.
            if (!reached) {
                newCurrMapOfLow.put(stream.getStreamId(), whoFirst);
            }
        }

        final PendingEvents pendingEvents = new PendingEvents(missingEvents, newPendingEventCount);
        return pendingEvents;
    }
}

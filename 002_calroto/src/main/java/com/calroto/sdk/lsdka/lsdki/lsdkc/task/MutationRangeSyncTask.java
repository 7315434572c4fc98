/*
 * Finds the positions still unsynced in each mutation range for the given conversations and starts
 * one MutationRangeSync per run of them. buildRanges works out which part of a range to scan, and
 * addRanges cuts that part into runs of consecutive unsynced positions. The group finishes in
 * state 3 when no run is found. Otherwise it forwards subtasks reaching state 1 to onTaskComplete.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.util.Logger;
import com.calroto.sdk.internal.changes.model.MutationRange;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.MutationRangeSync;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.TransportClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MutationRangeSyncTask extends TaskGroup {
    private static final Logger.Tag TAG = Logger.tag(HistoricSyncTask.class);

    private final SyncSupport.SyncListener listener;
    private final TransportClient client;

    /**
     * Passed to the listener unchanged to select the mutation ranges.
     */
    private final Iterable<UUID> conversationIds;

    public MutationRangeSyncTask(TaskScheduler taskScheduler,
                                 SyncSupport.SyncListener listener,
                                 TransportClient client,
                                 Iterable<UUID> conversationIds) {
        super(taskScheduler);
        this.listener = listener;
        this.client = client;
        this.conversationIds = conversationIds;
    }

    @Override
    public boolean execute() {
        List<MutationRange> mutationRanges = listener.getMutationRanges(MutationRange.Type.MUTATION, conversationIds);
        for (MutationRange mutationRange : mutationRanges) {
            List<int[]> ranges = buildRanges(listener, mutationRange);
            for (int[] range : ranges) {
                // Each range is half-open, so the subtask receives range[1] - 1 as its inclusive
                // last position; a span [4, 7) becomes 4 to 6.
                MutationRangeSync mutationRangeSync = new MutationRangeSync(client, listener,
                        mutationRange.conversationId, range[0], range[1] - 1);
                addDependencies(mutationRangeSync.build());
            }
        }

        if (getDependencies().isEmpty()) {
            setState(3);
            return false;
        }

        // catch any dependencies that completed synchronously
        for (Task task : getDependencies()) {
            if (task.getState() == 1) onTaskComplete(task);
        }

        // return true even though subtasks may have already completed by the time we return
        return true;
    }

    @Override
    protected void onStateChanged(Task task, int oldState, int newState) {
        if (newState == 1) onTaskComplete(task);
    }

    /**
     * Returns half-open [start, end) spans over positions firstPosition to lastPosition inclusive,
     * hence lastPosition + 1 as the end. When both synced bounds are set, only the parts outside
     * them are scanned; with positions 1 to 20, syncedFrom 5 and syncedTo 12, the scans cover [1,
     * 5) and [12, 21).
     */
    protected static List<int[]> buildRanges(SyncSupport.SyncListener listener, MutationRange mutationRange) {
        List<int[]> result = new ArrayList<int[]>();
        // Without a last position there is nothing to scan.
        if (mutationRange.lastPosition == null) return result;

        // No syncTo/syncFrom: everything needs to be sync'ed
        if (mutationRange.syncedFrom == null || mutationRange.syncedTo == null) {
            // Synced positions are queried with bounds 0 and 0 here, and the whole range is
            // scanned.
            Set<Integer> syncedPositions = listener.getSyncedPositions(mutationRange.type, mutationRange.conversationId, 0, 0);
            addRanges(mutationRange.firstPosition, mutationRange.lastPosition + 1, syncedPositions, result);
            return result;
        }

        // Everything already sync'ed
        if (mutationRange.syncedFrom.equals(mutationRange.firstPosition) && mutationRange.syncedTo.equals(mutationRange.lastPosition + 1)) {
            return result;
        }

        Set<Integer> syncedPositions = listener.getSyncedPositions(mutationRange.type, mutationRange.conversationId, mutationRange.syncedFrom, mutationRange.syncedTo);
        addRanges(mutationRange.firstPosition, mutationRange.syncedFrom, syncedPositions, result);
        addRanges(mutationRange.syncedTo, mutationRange.lastPosition + 1, syncedPositions, result);
        return result;
    }

    /**
     * Walks from firstPosition to lastPosition, exclusive, collecting runs that contain no synced
     * position. With 0 to 10 and synced {2, 3, 7}, it adds [0, 2), [4, 7) and [8, 10).
     */
    private static void addRanges(int firstPosition, int lastPosition, Set<Integer> syncedPositions, List<int[]> result) {
        // A start past the end adds nothing; an equal start and end add nothing through the check
        // below.
        if (firstPosition > lastPosition) return;

        int[] pendingRange = new int[]{firstPosition, firstPosition};
        while (true) {
            // Skips synced positions to find where the next run begins.
            while (syncedPositions.contains(pendingRange[0])) {
                pendingRange[0]++;
            }

            if (pendingRange[0] >= lastPosition) {
                break;
            }
            pendingRange[1] = pendingRange[0] + 1;
            // Extends the run until it meets a synced position or reaches lastPosition.
            while (!syncedPositions.contains(pendingRange[1]) && pendingRange[1] < lastPosition) {
                pendingRange[1]++;
            }
            result.add(pendingRange);
            // A fresh array is needed because the previous one is stored in result; the search
            // resumes one past the run's end, since that position is synced or at or beyond
            // lastPosition.
            pendingRange = new int[]{pendingRange[1] + 1, 0};
        }
    }
}

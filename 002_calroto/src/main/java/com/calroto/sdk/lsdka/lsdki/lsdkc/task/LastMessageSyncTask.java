/*
 * Bundles the stored limit, sync type, historic flag and shared sync-state reference into the
 * Params of one LastMessageSync. The built subtask runs as this group's only dependency. The
 * listener and message cache go to the subtask unchanged. If no dependency is registered the group
 * finishes in state 3. Otherwise each subtask reaching state 1 is passed to onTaskComplete, either
 * right away or through onStateChanged.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.syncing.SyncState;
import com.calroto.sdk.internal.syncing.options.SyncType;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.LastMessageSync;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.TransportClient;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a single LastMessageSync task with the given limit, sync type and historic flag.
 */
public class LastMessageSyncTask extends TaskGroup {
    private final TransportClient client;
    /**
     * Stores the int passed to the constructor boxed, so it is never null.
     */
    private final Integer limit;
    private final SyncType syncType;
    private final boolean historic;

    /**
     * Held by reference, so the caller and the subtask see the same SyncState slot.
     */
    private final AtomicReference<SyncState> syncState;

    private final SyncSupport.SyncListener listener;
    private final SyncSupport.MessageCache messageCache;

    public LastMessageSyncTask(TaskScheduler taskScheduler,
                               SyncSupport.SyncListener listener,
                               TransportClient transportClient,
                               int limit,
                               SyncType syncType,
                               boolean historic,
                               AtomicReference<SyncState> syncState,
                               SyncSupport.MessageCache messageCache) {
        super(taskScheduler);

        this.listener = listener;
        this.client = transportClient;
        this.limit = limit;
        this.syncType = syncType;
        this.historic = historic;
        this.syncState = syncState;
        this.messageCache = messageCache;
    }

    @Override
    public boolean execute() {
        // A fresh LastMessageSync and Params are built on each execute call.
        LastMessageSync sync = new LastMessageSync(client, listener, messageCache, new LastMessageSync.Params(limit, syncType, historic, syncState));
        addDependencies(sync.build());

        // Empty only when nothing from build was registered by addDependencies.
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
        // Only transitions to state 1 are passed on to onTaskComplete.
        if (newState == 1) onTaskComplete(task);
    }
}

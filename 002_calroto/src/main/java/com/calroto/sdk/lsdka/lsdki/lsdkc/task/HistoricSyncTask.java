/*
 * Wraps a single HistoricSync for one conversation in a task group. The sync state, running flag
 * and completed-conversation set arrive as atomic references and are passed straight to the
 * HistoricSync, so the caller and the subtask share them. Results are copied from the subtask the
 * first time it reaches state 3 or 4. When a subtask reaches Integer.MAX_VALUE, its errors are
 * logged at debug level.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.internal.util.Logger;
import com.calroto.sdk.internal.syncing.SyncState;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.HistoricSync;
import com.calroto.sdk.task.Task;
import com.calroto.sdk.task.TaskException;
import com.calroto.transport.model.Conversation;
import com.calroto.transport.model.TransportClient;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a HistoricSync task for one conversation and keeps the conversations it reports.
 */
public class HistoricSyncTask extends TaskGroup {
    private static final Logger.Tag TAG = Logger.tag(HistoricSyncTask.class);

    private final UUID conversationId;
    private final String userId;
    private final SyncSupport.SyncListener listener;
    private final TransportClient client;
    private final LayerClient.Options.HistoricSyncPolicy historicSyncPolicy;
    /**
     * The three atomic references below are shared by reference; this class never reads or sets
     * them itself and only hands them to HistoricSync.
     */
    private final AtomicReference<SyncState> syncStateRef;
    private final AtomicBoolean running;
    private final AtomicReference<HashSet<UUID>> completedConversations;
    private final SyncSupport.MessageCache messageCache;

    /**
     * Stays null until a dependency reaches state 3 or 4, and is set at most once.
     */
    private List<Conversation> results;

    public HistoricSyncTask(
            UUID conversationId,
            String userId,
            TaskScheduler taskScheduler,
            SyncSupport.SyncListener listener,
            TransportClient transportClient,
            LayerClient.Options.HistoricSyncPolicy historicSyncPolicy,
            AtomicReference<SyncState> syncState,
            AtomicBoolean running,
            AtomicReference<HashSet<UUID>> completedConversations,
            SyncSupport.MessageCache messageCache) {
        super(taskScheduler);
        this.conversationId = conversationId;
        this.userId = userId;
        this.listener = listener;
        this.client = transportClient;
        this.historicSyncPolicy = historicSyncPolicy;
        this.syncStateRef = syncState;
        this.running = running;
        this.completedConversations = completedConversations;
        this.messageCache = messageCache;
    }

    @Override
    public boolean execute() {
        // A new HistoricSync is built on every execute call, and execute always returns true, with
        // no empty-dependency check.
        HistoricSync hs = new HistoricSync(conversationId, userId, client, listener, historicSyncPolicy, syncStateRef, running, completedConversations, messageCache);
        Task task = hs.build();
        // The task returned by build is the one registered, while the synchronous check below
        // looks at hs itself.
        addDependencies(task);

        // catch a subtask that completed synchronously
        if (hs.getState() == 1) onTaskComplete(hs);

        // return true even though subtasks may have already completed by the time we return
        return true;
    }

    @Override
    protected void onStateChanged(Task task, int oldState, int newState) {
        switch (newState) {
            case 1:
                onTaskComplete(task);
                break;

            case 3:
            case 4:
                // Only the first move to state 3 or 4 sets results, so later transitions do not
                // overwrite it; the cast requires the task to be a HistoricSync.
                if (results == null) {
                    HistoricSync historicSync = (HistoricSync) task;
                    results = historicSync.getResults();
                }
                break;

            case Integer.MAX_VALUE:
                // Each error is logged through its toString at debug level; nothing else is done
                // for this state.
                for (TaskException error : task.getErrors()) Logger.debug(TAG, error.toString());
                break;
        }
    }

    /**
     * Returns null until a result has been captured.
     */
    public List<Conversation> getResults() {
        return results;
    }
}

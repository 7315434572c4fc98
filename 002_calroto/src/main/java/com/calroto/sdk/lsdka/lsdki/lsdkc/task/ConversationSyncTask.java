/*
 * Fans pending conversation syncs out into one subtask per conversation the listener reports, all
 * sharing this group's client and listener. The group finishes in state 3 when the list is empty
 * and otherwise tracks each subtask's move to state 1.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.ConversationSync;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.Conversation;
import com.calroto.transport.model.TransportClient;

import java.util.List;

/**
 * Builds a ConversationSync task for each conversation with a pending sync.
 */
public class ConversationSyncTask extends TaskGroup {

    private final SyncSupport.SyncListener listener;
    private final TransportClient client;

    public ConversationSyncTask(TaskScheduler taskScheduler, SyncSupport.SyncListener listener, TransportClient client) {
        super(taskScheduler);

        this.listener = listener;
        this.client = client;
    }

    @Override
    public boolean execute() {
        // Subtasks are added in the order the listener lists the conversations.
        List<Conversation> conversationList = listener.getConversationsWithPendingSync();
        for (Conversation conversation : conversationList) {

            ConversationSync cs = new ConversationSync(client, listener, conversation);
            Task task = cs.build();
            addDependencies(task);
        }

        // No pending syncs: the group ends here with false instead of waiting.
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

    /**
     * Transitions to states other than 1 are ignored.
     */
    @Override
    protected void onStateChanged(Task task, int oldState, int newState) {
        if (newState == 1) onTaskComplete(task);
    }
}

/*
 * Fans state syncing out over the conversations the listener reports, sharing one transport client
 * and listener across all subtasks. The group finishes in state 3 when there are none and
 * otherwise tracks each subtask's move to state 1.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.ConversationState;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.Conversation;
import com.calroto.transport.model.TransportClient;

import java.util.List;

/**
 * Builds a ConversationState task for each conversation with a pending state.
 */
public class ConversationStateTask extends TaskGroup {

    private final SyncSupport.SyncListener listener;
    private final TransportClient client;


    public ConversationStateTask(TaskScheduler taskScheduler, SyncSupport.SyncListener listener, TransportClient client) {
        super(taskScheduler);

        this.listener = listener;
        this.client = client;
    }

    @Override
    public boolean execute() {
        // Conversations are visited in list order, so subtasks are added in that order.
        List<Conversation> conversationList = listener.getConversationsWithPendingState();
        for (Conversation conversation : conversationList) {

            ConversationState cs = new ConversationState(client, listener, conversation);
            Task task = cs.build();
            addDependencies(task);
        }

        // An empty list from the listener ends the group here with false, so nothing is waited on.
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
     * Only moves to state 1 are forwarded; every other transition is ignored here.
     */
    @Override
    protected void onStateChanged(Task task, int oldState, int newState) {
        if (newState == 1) onTaskComplete(task);
    }
}

/*
 * Turns stored pending loads into one ConversationLoad subtask per conversation that includes the
 * user. Loads are grouped by conversation, and each accepted conversation is fetched from the
 * listener once and cached by id. Each group is then built into a subtask and added as a
 * dependency. The group ends at once in state 3 when there are no loads or none pass the filter.
 * Otherwise it returns true and forwards each subtask reaching state 1 to onTaskComplete, either
 * right away or through onStateChanged.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.storage.model.PendingLoad;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.ConversationLoad;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.Conversation;
import com.calroto.transport.model.TransportClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationLoadTask extends TaskGroup {

    private final SyncSupport.SyncListener listener;
    private final TransportClient client;
    /**
     * Loads whose conversation does not list this user among its participants are dropped.
     */
    private final String userId;

    public ConversationLoadTask(TaskScheduler taskScheduler, String userId, SyncSupport.SyncListener listener, TransportClient client) {
        super(taskScheduler);

        this.userId = userId;
        this.listener = listener;
        this.client = client;
    }

    @Override
    public boolean execute() {
        List<PendingLoad> loads = listener.getPendingLoads();
        // With no pending loads the group finishes in state 3 and builds nothing.
        if (loads.isEmpty()) {
            setState(3);
            return false;
        }

        Map<Conversation,List<PendingLoad>> pendingByConversation = new HashMap<Conversation, List<PendingLoad>>();
        // Caches accepted conversations by id, so each one is looked up once and the same instance
        // keys pendingByConversation for all its loads.
        Map<Long,Conversation> conversations = new HashMap<Long, Conversation>();

        for (PendingLoad pendingLoad : loads) {
            Long conversationId = pendingLoad.getConversationId();

            Conversation conversation = conversations.get(conversationId);
            if (conversation == null) {
                conversation = listener.getConversation(conversationId);
                // Rejected conversations are not cached, so each further load with the same id
                // triggers a fresh lookup and is dropped again.
                if (conversation == null || conversation.getParticipants() == null || !conversation.getParticipants().contains(userId)) {
                    continue;
                }
                conversations.put(conversationId, conversation);
            }

            List<PendingLoad> loadList = pendingByConversation.get(conversation);
            if (loadList == null) {
                loadList = new ArrayList<PendingLoad>();
                pendingByConversation.put(conversation, loadList);
            }

            loadList.add(pendingLoad);
        }

        for (Map.Entry<Conversation,List<PendingLoad>> entry : pendingByConversation.entrySet()) {
            Conversation conversation = entry.getKey();
            // Starts historic loading HISTORIC_WINDOW before the conversation's historic sync
            // base, or passes null when the conversation has no historic sync.
            Long historicFrom = conversation.hasHistoricSync() ? conversation.getHistoricSyncBase() - SyncSupport.HISTORIC_WINDOW : null;

            ConversationLoad loadTask = new ConversationLoad(conversation, entry.getValue(), historicFrom, client, listener);
            addDependencies(loadTask.build());
        }

        // Empty when every load was filtered out.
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
}

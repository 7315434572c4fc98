/*
 * Starts one ReceiptSync per conversation in the given map, each carrying the conversation's
 * mapped position, and runs them as dependencies of this group. An empty map ends the group in
 * state 3 before anything is built. Otherwise each subtask reaching state 1 goes to
 * onTaskComplete, either right away or through onStateChanged.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.syncing.engine.sync.ReceiptSync;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.Conversation;
import com.calroto.transport.model.TransportClient;

import java.util.Map;

/**
 * Builds and schedules a ReceiptSync Task for each Conversation and position in the given map.
 */
public class ReceiptSyncTask extends TaskGroup {
    private final SyncSupport.SyncListener listener;
    private final TransportClient client;
    /**
     * Kept by reference and only read when execute runs, so the map's contents at that moment
     * decide what is built.
     */
    private final Map<Conversation,Long> receiptPositions;

    public ReceiptSyncTask(TaskScheduler taskScheduler,
                               SyncSupport.SyncListener listener,
                               TransportClient transportClient,
                               Map<Conversation,Long> receiptPositions) {
        super(taskScheduler);

        this.listener = listener;
        this.client = transportClient;
        this.receiptPositions = receiptPositions;
    }

    @Override
    public boolean execute() {
        // An empty map finishes the group before any subtask is built.
        if (receiptPositions.isEmpty()) {
            setState(3);
            return false;
        }

        // Subtasks are added in the map's iteration order.
        for (Map.Entry<Conversation,Long> convoPos : receiptPositions.entrySet()) {
            ReceiptSync receiptSync = new ReceiptSync(
                    convoPos.getKey(),
                    convoPos.getValue(),
                    client,
                    listener
            );

            Task task = receiptSync.build();
            addDependencies(task);
        }

        // A non-empty map can still end here if no built task was registered.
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
        // Only transitions to state 1 are passed on; others are ignored.
        if (newState == 1) onTaskComplete(task);
    }
}

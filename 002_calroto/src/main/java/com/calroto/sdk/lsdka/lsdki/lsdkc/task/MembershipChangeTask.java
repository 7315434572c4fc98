/*
 * Picks member-added and member-removed events out of the listener's pending membership events. It
 * sends them as one batch through MessageBatchSender, whose built task becomes this group's only
 * dependency. Events without a stream id are skipped. With nothing to send, the group finishes in
 * state 3 and returns false.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.task;

import com.calroto.tasks.TaskGroup;
import com.calroto.tasks.scheduling.TaskScheduler;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.lsdka.lsdki.lsdkc.sync.MessageBatchSender;
import com.calroto.sdk.task.Task;
import com.calroto.transport.model.PersistedEvent;
import com.calroto.transport.model.TransportClient;

import java.util.ArrayList;
import java.util.List;

public class MembershipChangeTask extends TaskGroup {

    private final SyncSupport.SyncListener listener;
    private final TransportClient client;


    public MembershipChangeTask(TaskScheduler taskScheduler, SyncSupport.SyncListener listener, TransportClient transportClient) {
        super(taskScheduler);

        this.listener = listener;
        this.client = transportClient;
    }

    @Override
    public boolean execute() {
        List<PersistedEvent> events = listener.getPendingMembershipEvents();
        List<PersistedEvent> membershipChanges = new ArrayList<PersistedEvent>();
        for (PersistedEvent event : events) {
            // MessageBatchSender addresses each event by its stream id, so events without one are
            // left out.
            if (event.getStreamId() == null) continue;

            // Any other event type is dropped.
            switch (event.getEventType()) {
                case MEMBER_ADDED:
                case MEMBER_REMOVED:
                    membershipChanges.add(event);
                    break;
            }
        }
        // Clears the list the listener returned, so that list must be mutable; the filtered events
        // live on only in membershipChanges.
        events.clear();
        events = null;

        // All matching events go into one MessageBatchSender rather than one task per event.
        if (!membershipChanges.isEmpty()) {
            MessageBatchSender sender = new MessageBatchSender(client, listener, membershipChanges);
            Task task = sender.build();
            addDependencies(task);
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
}

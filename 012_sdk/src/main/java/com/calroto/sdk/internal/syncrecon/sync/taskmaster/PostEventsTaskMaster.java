/*
 * Turns every event waiting in persistence into a PostEventTask and orders them so membership
 * changes go out before all other events. Membership tasks get no prerequisites; every other task
 * gets the full list of membership tasks as its prerequisites. execute() sets state 3 and returns
 * false when nothing was queued. Otherwise it starts the handles already in state 1 and returns
 * true, and handles that reach state 1 later are started in onStateChanged.
 */
package com.calroto.sdk.internal.syncrecon.sync.taskmaster;

import com.calroto.execution.TaskMaster;
import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.Task;
import com.calroto.execution.task.TaskHandle;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.syncrecon.sync.task.PostEventTask;
import com.calroto.transport.client.SyncEvent;
import com.calroto.transport.client.Transport;

import java.util.LinkedList;
import java.util.List;

public class PostEventsTaskMaster extends TaskMaster {

    private final SyncMaster.Persistence persistence;
    private final Transport transport;

    public PostEventsTaskMaster(TaskExecutor taskManager,
            SyncMaster.Persistence persistence, Transport transport) {
        super(taskManager);
        this.persistence = persistence;
        this.transport = transport;
    }

    @Override
    public final boolean execute() {
        // Post all dbEvents
        List<SyncEvent> dbEventsToPost = persistence.getEventsToPost();

        // Separate events into two lists: membership-related (MEMBER_ADDED, MEMBER_REMOVED) and everything else.
        List<SyncEvent> membershipDbEventsToPost = new LinkedList<SyncEvent>();
        List<SyncEvent> otherDbEventsToPost = new LinkedList<SyncEvent>();

        for (SyncEvent dbEvent : dbEventsToPost) {
            // Events without a stream id get no task at all, since PostEventTask posts to the
            // event's stream id.
            if (dbEvent.getStreamId() != null) {
                switch (dbEvent.type) {
                    case MEMBER_ADDED:
                    case MEMBER_REMOVED:
                        membershipDbEventsToPost.add(dbEvent);
                        break;
                    default:
                        otherDbEventsToPost.add(dbEvent);
                }
            }
        }

        // Both lists are built, so the source list is cleared.
        dbEventsToPost.clear();

        // Post the membership-related dbEvents first; every other event depends on them.
        List<Task> dependenciesForOtherMessages = new LinkedList<Task>();
        for (SyncEvent membershipDatabaseEvent : membershipDbEventsToPost) {
            PostEventTask membershipPostEventTask = new PostEventTask(transport, persistence,
                    membershipDatabaseEvent);
            // Each membership task is collected so the later tasks can wait on all of them.
            dependenciesForOtherMessages.add(membershipPostEventTask);
            addTasks(new TaskHandle[]{membershipPostEventTask.getHandle()});
        }

        // The non-membership dbEvents wait for the membership posts.
        for (SyncEvent otherDatabaseEvent : otherDbEventsToPost) {
            PostEventTask otherPostEventTask = new PostEventTask(transport, persistence,
                    otherDatabaseEvent);
            // One list instance is shared by all of these tasks. With no membership events it is
            // empty, and they have no prerequisites. For example, 2 membership and 3 other events
            // give 5 tasks, and each of the 3 waits on both membership tasks.
            otherPostEventTask.setPrerequisites(dependenciesForOtherMessages);
            addTasks(new TaskHandle[]{otherPostEventTask.getHandle()});
        }

        if (getTasks().isEmpty()) {
            setState(3);
            return false;
        }

        // Start the tasks that are ready to run
        for (TaskHandle task : getTasks()) {
            // Handles not yet in state 1 are skipped here and started from onStateChanged when
            // they reach it.
            if (task.getState() == 1) {
                start(task);
            }
        }

        return true;
    }

    @Override
    protected final void onStateChanged(TaskHandle task, int state) {
        if (state == 1) {
            start(task);
        }
    }
}

/*
 * Queues one DeleteStreamTask for each stream persistence lists for deletion, then one
 * CreateStreamTask for each provisional stream it lists for creation, and starts them. No
 * prerequisites are set between the two groups, so the delete-first order exists only in the order
 * the handles are added and then started. With both lists empty it sets state 3 and returns false.
 * Otherwise it returns true, and handles that reach state 1 later are started from onStateChanged.
 */
package com.calroto.sdk.internal.syncrecon.sync.taskmaster;

import com.calroto.execution.TaskMaster;
import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.TaskHandle;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.syncrecon.sync.task.CreateStreamTask;
import com.calroto.sdk.internal.syncrecon.sync.task.DeleteStreamTask;
import com.calroto.transport.client.SyncStream;
import com.calroto.transport.client.Transport;

import java.util.List;

public class PostStreamsTaskMaster extends TaskMaster {

    private final SyncMaster.Persistence persistence;
    private final Transport transport;

    public PostStreamsTaskMaster(TaskExecutor taskManager,
            SyncMaster.Persistence persistence, Transport transport) {
        super(taskManager);
        this.persistence = persistence;
        this.transport = transport;
    }

    @Override
    public final boolean execute() {
        // Delete Streams before creating Streams
        List<SyncStream> streamsToDelete = persistence.getStreamsToDelete();
        for (SyncStream stream : streamsToDelete) {
            DeleteStreamTask deleteStreamTask = new DeleteStreamTask(transport, persistence, stream);
            addTasks(new TaskHandle[]{deleteStreamTask.getHandle()});
        }

        // Create Streams
        List<SyncStream> streamsToCreate = persistence.getStreamsToCreate();
        for (SyncStream provisionalStream : streamsToCreate) {
            CreateStreamTask createStreamTask = new CreateStreamTask(transport, persistence, provisionalStream);
            addTasks(new TaskHandle[]{createStreamTask.getHandle()});
        }

        // Empty only when both persistence lists were empty.
        if (getTasks().isEmpty()) {
            setState(3);
            return false;
        }

        for (TaskHandle task : getTasks()) {
            // Handles not yet in state 1 are skipped here and picked up in onStateChanged.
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

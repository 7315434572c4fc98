/*
 * Schedules the fetch of missing events as a single GetEventsTask that covers every stream in the
 * map, and starts it at once. execute() reports through its return value whether any work was
 * queued: with nothing missing it sets state 3 and returns false. Handles that reach state 1 later
 * are started from onStateChanged.
 */
package com.calroto.sdk.internal.syncrecon.sync.taskmaster;

import com.calroto.execution.TaskMaster;
import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.TaskHandle;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.syncrecon.sync.task.GetEventsTask;
import com.calroto.transport.client.Transport;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GetEventsTaskMaster extends TaskMaster {

    private final SyncMaster.Persistence persistence;
    private final Transport transport;
    /**
     * Maps each stream id to the list of sequence numbers still missing locally; the whole map is
     * handed to the fetch task.
     */
    private final Map<UUID, List<Integer>> missingSeqByStream;

    public GetEventsTaskMaster(TaskExecutor taskManager,
            SyncMaster.Persistence persistence, Transport transport,
            Map<UUID, List<Integer>> missingSeqByStream) {
        super(taskManager);
        this.persistence = persistence;
        this.transport = transport;
        this.missingSeqByStream = missingSeqByStream;
    }

    @Override
    public final boolean execute() {
        // Count events to fetch
        int maxCount = 0;
        for (List<Integer> seqList : missingSeqByStream.values()) {
            // The total across all streams becomes the task's count; for example, streams with 3
            // and 2 missing numbers give maxCount 5.
            maxCount += seqList.size();
        }

        // Get missing events
        if (maxCount != 0) {
            GetEventsTask task = new GetEventsTask(transport, persistence,
                    new GetEventsTask.Arg(maxCount, missingSeqByStream));
            addTasks(new TaskHandle[]{task.getHandle()});
        }

        if (getTasks().isEmpty()) {
            // Nothing to do
            setState(3);
            return false;
        }

        // Run tasks immediately
        for (TaskHandle task : getTasks()) {
            // Only handles already in state 1 start here; the others are started in onStateChanged
            // once they reach that state.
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

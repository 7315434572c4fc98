/*
 * Runs one GetStreamsTask for the given user. execute() queues its handle, starts it straight away
 * and always returns true, so this master never takes the empty path the other masters have. Any
 * handle that later reports state 1 is started through start().
 */
package com.calroto.sdk.internal.syncrecon.sync.taskmaster;

import com.calroto.execution.TaskMaster;
import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.TaskHandle;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.syncrecon.sync.task.GetStreamsTask;
import com.calroto.transport.client.Transport;

public class GetStreamsTaskMaster extends TaskMaster {

    private final String userId;
    private final SyncMaster.Persistence persistence;
    private final Transport transport;

    public GetStreamsTaskMaster(String userId, TaskExecutor taskManager,
            SyncMaster.Persistence persistence, Transport transport) {
        super(taskManager);
        this.userId = userId;
        this.persistence = persistence;
        this.transport = transport;
    }

    @Override
    public final boolean execute() {
        GetStreamsTask task = new GetStreamsTask(userId, transport, persistence);
        addTasks(new TaskHandle[]{task.getHandle()});
        // startTask takes the task itself rather than its handle, unlike the start(handle) call in
        // onStateChanged.
        startTask(task);
        return true;
    }

    @Override
    protected final void onStateChanged(TaskHandle task, int state) {
        if (state == 1) {
            start(task);
        }
    }
}

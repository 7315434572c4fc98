package com.calroto.sdk.internal.utils;

import com.calroto.execution.task.RetryingTask;

final class ConnectionManagerClosure2 implements RetryingTask.ProgressListener {
    final ConnectionManager connectionManager;

    ConnectionManagerClosure2(ConnectionManager manager) {
        this.connectionManager = manager;
    }
}

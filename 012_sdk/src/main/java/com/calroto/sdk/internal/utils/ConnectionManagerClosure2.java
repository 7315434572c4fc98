package com.calroto.sdk.internal.utils;

import com.calroto.common.tasks.RetryTask;

final class ConnectionManagerClosure2 implements RetryTask.Listener {
    final ConnectionManager connectionManager;

    ConnectionManagerClosure2(ConnectionManager manager) {
        this.connectionManager = manager;
    }
}

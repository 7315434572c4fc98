package com.calroto.sdk.internal.utils;

import com.calroto.execution.task.SimpleTask;

final class ConnectionManagerClosure3 implements SimpleTask.CompleteCallback {
    final ConnectionManager connectionManager;

    ConnectionManagerClosure3(ConnectionManager manager) {
        this.connectionManager = manager;
    }

    @Override
    public final void onSuccess() {
        try {
            this.connectionManager.stateMachine.finishDisconnect();
        } finally {
            this.connectionManager.disconnectTaskRef.set(null);
        }

    }

    @Override
    public final void onFailure(Throwable throwable) {
        try {
            this.connectionManager.stateMachine.finishDisconnect();
        } finally {
            this.connectionManager.disconnectTaskRef.set(null);
        }
    }
}

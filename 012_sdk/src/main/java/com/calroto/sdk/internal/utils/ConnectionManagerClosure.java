package com.calroto.sdk.internal.utils;

import com.calroto.execution.task.RetryingTask;
import com.calroto.sdk.exceptions.LayerException;

final class ConnectionManagerClosure implements RetryingTask.CompleteCallback {
    final ConnectionManager connectionManager;

    ConnectionManagerClosure(ConnectionManager manager) {
        this.connectionManager = manager;
    }

    @Override
    public final void onSuccess() {
        try {
            this.connectionManager.stateMachine.finishConnect();
        } finally {
            this.connectionManager.connectTaskRef.set(null);
        }

    }

    @Override
    public final void onFailure(int reason, Throwable throwable) {
        try {
            this.connectionManager.stateMachine.cancelConnect();
            switch (reason) {
                case RetryingTask.REASON_CANCELLED:
                    this.connectionManager.listener.onError(new LayerException(LayerException.Type.CANNOT_CONNECT_TO_HOST, "Cancelled", throwable));
                    break;
                case RetryingTask.REASON_RETRY_LIMIT:
                    this.connectionManager.listener.onError(new LayerException(LayerException.Type.CANNOT_CONNECT_TO_HOST, "Too many retries", throwable));
                    break;
                case RetryingTask.REASON_ERROR:
                    this.connectionManager.listener.onError(new LayerException(LayerException.Type.CANNOT_CONNECT_TO_HOST, throwable));
            }

        } finally {
            this.connectionManager.connectTaskRef.set(null);
        }

    }
}

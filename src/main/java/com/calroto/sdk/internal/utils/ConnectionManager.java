/*
 * Drives connecting and disconnecting the transport: public connect and disconnect go to a
 * connection state machine, which has this manager registered as its callback, and its requests
 * become ConnectTask and DisconnectTask runs on a task executor. The task completion callbacks
 * report back to the state machine and clear the matching task reference. State changes are
 * relayed to the app-facing Callback. The in-flight connect task is kept so that a disconnect can
 * cancel it before the disconnect task is queued.
 */
package com.calroto.sdk.internal.utils;

import com.calroto.execution.backoff.BackOff;
import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.RetryingTask;
import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.tasks.ConnectTask;
import com.calroto.sdk.internal.tasks.DisconnectTask;
import com.calroto.sdk.internal.utils.statemachine.ConnectionStateMachine;
import com.calroto.transport.client.Transport;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Connects and disconnects the transport through the connection state machine, one task at a time.
 */
public class ConnectionManager implements ConnectionStateMachine.Callback {
    /**
     * A shared builder; each connect request builds fresh back-off options from it, with a timeout
     * of 600000 in the builder's unit.
     */
    private static final BackOff.Builder connectTaskOptions = (new BackOff.Builder()).setTimeout(600000);

    public interface Callback {
        boolean isNetworkConnected();

        void onConnected();

        void onDisconnected();

        void onError(LayerException exception);
    }

    private final TaskExecutor taskExecutor = new TaskExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Transport transport;
    final Callback listener;
    final ConnectionStateMachine stateMachine;
    /**
     * These hold the task in flight: set when it is queued and cleared in the completion
     * callbacks, so onDisconnectRequested can reach a running connect.
     */
    final AtomicReference<ConnectTask> connectTaskRef = new AtomicReference<ConnectTask>(null);
    final AtomicReference<DisconnectTask> disconnectTaskRef = new AtomicReference<DisconnectTask>(null);

    public ConnectionManager(Transport transport, Callback listener) {
        this.transport = transport;
        this.listener = listener;
        this.stateMachine = new ConnectionStateMachine(false);
        this.stateMachine.setCallback(this);
    }

    /**
     * Connects unless connected or connecting; without a network it reports an error instead.
     */
    public void connect() {
        // Without a network, the error is reported and the state machine is not touched, so its
        // state stays as it was.
        if (!listener.isNetworkConnected()) {
            listener.onError(new LayerException(LayerException.Type.CANNOT_CONNECT_TO_HOST, "No network connection"));
            return;
        }
        stateMachine.connect();
    }

    /**
     * Disconnects, cancelling a connect in progress.
     */
    public void disconnect() {
        stateMachine.disconnect();
    }

    public boolean isConnecting() {
        return stateMachine.getState() == ConnectionStateMachine.State.CONNECTING;
    }

    @Override
    public void onConnectRequested() {
        // A new task is made for each request, with callback objects that hold this manager.
        ConnectTask task = new ConnectTask(connectTaskOptions.build(), new ConnectCallback(this),
                new ConnectProgress(this), new ConnectTask.Args(transport));
        connectTaskRef.set(task);
        taskExecutor.execute(task);
    }

    @Override
    public void onDisconnectRequested() {
        // Any pending connect is cancelled before the disconnect is queued.
        ConnectTask connecting = connectTaskRef.get();
        if (connecting != null) {
            connecting.cancel();
        }
        DisconnectTask task = new DisconnectTask(new DisconnectCallback(this), new DisconnectTask.Args(transport));
        disconnectTaskRef.set(task);
        taskExecutor.execute(task);
    }

    @Override
    public void onConnected() {
        listener.onConnected();
    }

    @Override
    public void onConnectionLost() {
        listener.onDisconnected();
    }

    @Override
    public void onDisconnected() {
        listener.onDisconnected();
    }

    static final class ConnectCallback implements RetryingTask.CompleteCallback {
        final ConnectionManager connectionManager;

        ConnectCallback(ConnectionManager manager) {
            this.connectionManager = manager;
        }

        @Override
        public final void onSuccess() {
            try {
                // The finally block clears the reference even if the state machine throws, so a
                // later disconnect does not cancel a task that has already finished.
                this.connectionManager.stateMachine.finishConnect();
            } finally {
                this.connectionManager.connectTaskRef.set(null);
            }

        }

        @Override
        public final void onFailure(int reason, Throwable throwable) {
            try {
                // The state machine leaves connecting before the listener hears of the failure; a
                // reason other than the three handled here reports no error.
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

    static final class ConnectProgress implements RetryingTask.ProgressListener {
        final ConnectionManager connectionManager;

        ConnectProgress(ConnectionManager manager) {
            this.connectionManager = manager;
        }
    }

    static final class DisconnectCallback implements SimpleTask.CompleteCallback {
        final ConnectionManager connectionManager;

        DisconnectCallback(ConnectionManager manager) {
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
                // A failed disconnect also finishes the disconnect in the state machine, so both
                // outcomes end the same way for it.
                this.connectionManager.stateMachine.finishDisconnect();
            } finally {
                this.connectionManager.disconnectTaskRef.set(null);
            }
        }
    }
}

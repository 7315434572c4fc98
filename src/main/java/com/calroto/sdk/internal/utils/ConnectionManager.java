package com.calroto.sdk.internal.utils;

import com.calroto.execution.backoff.BackOff;
import com.calroto.execution.executor.TaskExecutor;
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
        ConnectTask task = new ConnectTask(connectTaskOptions.build(), new ConnectionManagerClosure(this),
                new ConnectionManagerClosure2(this), new ConnectTask.Args(transport));
        connectTaskRef.set(task);
        taskExecutor.execute(task);
    }

    @Override
    public void onDisconnectRequested() {
        ConnectTask connecting = connectTaskRef.get();
        if (connecting != null) {
            connecting.cancel();
        }
        DisconnectTask task = new DisconnectTask(new ConnectionManagerClosure3(this), new DisconnectTask.Args(transport));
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
}

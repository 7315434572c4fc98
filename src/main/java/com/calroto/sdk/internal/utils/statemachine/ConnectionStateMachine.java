/*
 * Tracks a connection through DISCONNECTED, CONNECTING, CONNECTED and DISCONNECTING. The owner
 * calls connect or disconnect to request a change, then finishConnect, cancelConnect,
 * dropConnection or finishDisconnect once the outcome is known. Each method acts only from the
 * states its switch lists, firing any matching callback before storing the new state; from any
 * other state it returns the current state untouched. All transitions hold one lock.
 */
package com.calroto.sdk.internal.utils.statemachine;

public class ConnectionStateMachine extends StateMachine<ConnectionStateMachine.State, ConnectionStateMachine.Callback> {
    private final Object lock = new Object();

    public interface Callback {
        void onConnectRequested();

        void onDisconnectRequested();

        void onConnected();

        void onConnectionLost();

        void onDisconnected();
    }

    public enum State {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        CONNECTED;

        public static State[] valuesCopy() {
            return (State[]) values().clone();
        }
    }

    /**
     * Sets the initial state without any callback, so it can run before setCallback.
     */
    public ConnectionStateMachine(boolean isConnected) {
        if (isConnected) {
            this.setState(State.CONNECTED);
        } else {
            this.setState(State.DISCONNECTED);
        }

    }

    public final State connect() {
        synchronized (this.lock) {
            State currentState = this.getState();
            switch (currentState) {
                case DISCONNECTED:
                    this.callback.onConnectRequested();
                    return this.setState(State.CONNECTING);
                default:
                    return currentState;
            }
        }
    }

    /**
     * Also accepted while CONNECTING, which aborts a pending connect through the DISCONNECTING
     * path.
     */
    public final State disconnect() {
        synchronized (this.lock) {
            State currentState = this.getState();
            switch (currentState) {
                case CONNECTING:
                case CONNECTED:
                    this.callback.onDisconnectRequested();
                    return this.setState(State.DISCONNECTING);
                default:
                    return currentState;
            }
        }
    }

    public final State finishConnect() {
        synchronized (this.lock) {
            State currentState = this.getState();
            switch (currentState) {
                case CONNECTING:
                    this.callback.onConnected();
                    return this.setState(State.CONNECTED);
                default:
                    return currentState;
            }
        }
    }

    /**
     * Unlike the other transitions, it fires no callback. Example: CONNECTING returns
     * DISCONNECTED, while CONNECTED is left as it is.
     */
    public final State cancelConnect() {
        synchronized (this.lock) {
            State currentState = this.getState();
            switch (currentState) {
                case CONNECTING:
                    return this.setState(State.DISCONNECTED);
                default:
                    return currentState;
            }
        }
    }

    /**
     * Handles an unrequested loss: only CONNECTED goes straight to DISCONNECTED with
     * onConnectionLost, skipping DISCONNECTING and onDisconnected.
     */
    public final State dropConnection() {
        synchronized (this.lock) {
            State currentState = this.getState();
            switch (currentState) {
                case CONNECTED:
                    this.callback.onConnectionLost();
                    return this.setState(State.DISCONNECTED);
                default:
                    return currentState;
            }
        }
    }

    public final State finishDisconnect() {
        synchronized (this.lock) {
            State currentState = this.getState();
            switch (currentState) {
                case DISCONNECTING:
                    this.callback.onDisconnected();
                    return this.setState(State.DISCONNECTED);
                default:
                    return currentState;
            }
        }
    }
}

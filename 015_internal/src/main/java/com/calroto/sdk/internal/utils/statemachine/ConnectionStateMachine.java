/*
 * Tracks a connection through four states. Each transition method checks the current state under
 * one lock, fires the matching callback and moves to the next state. A transition called from a
 * state it does not accept changes nothing and returns the current state. The normal path is
 * connect, then completeConnect or failConnect. From CONNECTED it continues with connectionLost,
 * or with disconnect then completeDisconnect. Callbacks run while the lock is held and before the
 * new state is stored.
 */
package com.calroto.sdk.internal.utils.statemachine;

public class ConnectionStateMachine extends StateMachine<ConnectionStateMachine.State, ConnectionStateMachine.Callback> {
    /**
     * A private lock object, so each check and change of state is atomic with respect to the other
     * transitions.
     */
    private final Object lock = new Object();

    /**
     * The initial state is set directly, without going through any of the transition methods.
     */
    public ConnectionStateMachine(boolean isConnected) {
        if (isConnected) {
            setState(State.CONNECTED);
        } else {
            setState(State.DISCONNECTED);
        }
    }

    public final State connect() {
        synchronized (lock) {
            State currentState = getState();

            switch (currentState) {
                case DISCONNECTED:
                    callback.onConnecting();
                    return setState(State.CONNECTING);
            }

            return currentState;
        }
    }

    /**
     * Accepts CONNECTING as well as CONNECTED, so an attempt still in progress can be cancelled.
     */
    public final State disconnect() {
        synchronized (lock) {
            State currentState = getState();

            switch (currentState) {
                case CONNECTING:
                case CONNECTED:
                    callback.onDisconnecting();
                    return setState(State.DISCONNECTING);
            }

            return currentState;
        }
    }

    public final State completeConnect() {
        synchronized (lock) {
            State currentState = getState();

            switch (currentState) {
                case CONNECTING:
                    callback.onConnected();
                    return setState(State.CONNECTED);
            }

            return currentState;
        }
    }

    /**
     * Unlike the other transitions, this fires no callback when it returns from CONNECTING to
     * DISCONNECTED.
     */
    public final State failConnect() {
        synchronized (lock) {
            State currentState = getState();

            switch (currentState) {
                case CONNECTING:
                    return setState(State.DISCONNECTED);
            }

            return currentState;
        }
    }

    /**
     * Goes straight to DISCONNECTED without passing through DISCONNECTING, and does nothing unless
     * the state is CONNECTED.
     */
    public final State connectionLost() {
        synchronized (lock) {
            State currentState = getState();

            switch (currentState) {
                case CONNECTED:
                    callback.onConnectionLost();
                    return setState(State.DISCONNECTED);
            }

            return currentState;
        }
    }

    public final State completeDisconnect() {
        synchronized (lock) {
            State currentState = getState();

            switch (currentState) {
                case DISCONNECTING:
                    callback.onDisconnected();
                    return setState(State.DISCONNECTED);
            }

            return currentState;
        }
    }

    public enum State {
        DISCONNECTED, DISCONNECTING, CONNECTING, CONNECTED;

        /**
         * Returns a separate array holding all four states in declaration order.
         */
        public static State[] copyValues() {
            return values().clone();
        }
    }

    public interface Callback {
        void onConnecting();

        void onDisconnecting();

        void onConnected();

        void onConnectionLost();

        void onDisconnected();
    }
}

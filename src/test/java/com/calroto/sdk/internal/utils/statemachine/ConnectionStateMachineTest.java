/*
 * Tests the ConnectionStateMachine's transitions. Each transition method returns the state the
 * machine ends in, and each callback is recorded in calls in the order it fires. The constructor
 * flag sets the starting state: false starts DISCONNECTED, and true starts CONNECTED. A transition
 * that is not allowed from the current state returns that state unchanged and fires no callback.
 */
package com.calroto.sdk.internal.utils.statemachine;

import static org.junit.Assert.assertEquals;

import com.calroto.sdk.internal.utils.statemachine.ConnectionStateMachine.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection rules the connect job rests on: which transitions the state machine allows and refuses. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStateMachineTest {
    /**
     * Callback names recorded in firing order for each machine built in a test.
     */
    private final List<String> calls = new ArrayList<>();

    private ConnectionStateMachine machine(boolean connected) {
        ConnectionStateMachine machine = new ConnectionStateMachine(connected);
        machine.setCallback(new ConnectionStateMachine.Callback() {
            @Override public void onConnectRequested() { calls.add("connectRequested"); }
            @Override public void onDisconnectRequested() { calls.add("disconnectRequested"); }
            @Override public void onConnected() { calls.add("connected"); }
            @Override public void onConnectionLost() { calls.add("lost"); }
            @Override public void onDisconnected() { calls.add("disconnected"); }
        });
        return machine;
    }

    @Test
    public void connectThenDisconnectRunsTheFullCycle() {
        ConnectionStateMachine m = machine(false);
        assertEquals(State.CONNECTING, m.connect());
        // A second connect while CONNECTING keeps the state and does not fire connectRequested
        // again.
        assertEquals(State.CONNECTING, m.connect());
        assertEquals(State.CONNECTED, m.finishConnect());
        assertEquals(State.DISCONNECTING, m.disconnect());
        assertEquals(State.DISCONNECTED, m.finishDisconnect());
        // One callback for each real transition of the full cycle.
        assertEquals(List.of("connectRequested", "connected", "disconnectRequested", "disconnected"), calls);
    }

    @Test
    public void transitionsOutOfTheirStateAreRefused() {
        ConnectionStateMachine m = machine(false);
        // From DISCONNECTED, finishing a connect, disconnecting, finishing a disconnect and
        // dropping the connection are all refused.
        assertEquals(State.DISCONNECTED, m.finishConnect());
        assertEquals(State.DISCONNECTED, m.disconnect());
        assertEquals(State.DISCONNECTED, m.finishDisconnect());
        assertEquals(State.DISCONNECTED, m.dropConnection());
        assertEquals(List.of(), calls);

        m.connect();
        // cancelConnect takes a CONNECTING machine back to DISCONNECTED without a callback, and
        // the later finishConnect is refused.
        assertEquals(State.DISCONNECTED, m.cancelConnect());
        assertEquals(State.DISCONNECTED, m.finishConnect());
        assertEquals(List.of("connectRequested"), calls);
    }

    @Test
    public void aConnectedMachineCanLoseOrDropItsConnection() {
        ConnectionStateMachine m = machine(true);
        // On a machine that starts connected, connect and cancelConnect are refused and fire
        // nothing.
        assertEquals(State.CONNECTED, m.connect());
        assertEquals(State.CONNECTED, m.cancelConnect());
        // Dropping a connected machine fires "lost", not "disconnected".
        assertEquals(State.DISCONNECTED, m.dropConnection());
        assertEquals(State.CONNECTING, m.connect());
        // disconnect is allowed while CONNECTING, and the finishConnect after it is refused, so
        // the state stays DISCONNECTING.
        assertEquals(State.DISCONNECTING, m.disconnect());
        assertEquals(State.DISCONNECTING, m.finishConnect());
        assertEquals(List.of("lost", "connectRequested", "disconnectRequested"), calls);
    }
}

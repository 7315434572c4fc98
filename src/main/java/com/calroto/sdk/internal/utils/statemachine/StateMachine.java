/*
 * Holds the current state in an AtomicReference, plus a callback that subclasses invoke. setState
 * returns its argument so transitions can return it directly, and setCallback returns this for
 * chaining.
 */
package com.calroto.sdk.internal.utils.statemachine;

import java.util.concurrent.atomic.AtomicReference;

public abstract class StateMachine<Tstate, Tcallback> {
    private final AtomicReference<Tstate> state = new AtomicReference<>();
    protected Tcallback callback;

    public final StateMachine setCallback(Tcallback callback) {
        this.callback = callback;
        return this;
    }

    public final Tstate getState() {
        return this.state.get();
    }

    protected final Tstate setState(Tstate state) {
        this.state.set(state);
        return state;
    }
}

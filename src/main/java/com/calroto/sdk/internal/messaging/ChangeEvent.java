package com.calroto.sdk.internal.messaging;

import java.util.List;

/**
 * The changes a transaction committed for one Changeable.
 */
public class ChangeEvent {

    /**
     * Receives the events a transaction commits.
     */
    public interface Emitter {
        void alertChangeEvent(ChangeEvent event);
    }

    private final List<Change> mChanges;

    public ChangeEvent(List<Change> changes) {
        mChanges = changes;
    }

    public List<Change> getChanges() {
        return mChanges;
    }
}

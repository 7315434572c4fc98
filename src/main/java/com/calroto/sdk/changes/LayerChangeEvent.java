package com.calroto.sdk.changes;

import com.calroto.sdk.LayerClient;

import java.util.List;

/**
 * The changes to conversations and messages that a client made or received, for its change
 * event listeners.
 */
public class LayerChangeEvent {
    private final LayerClient mClient;
    private final List<LayerChange> mChanges;

    public LayerChangeEvent(LayerClient client, List<LayerChange> changes) {
        mClient = client;
        mChanges = changes;
    }

    public List<LayerChange> getChanges() {
        return mChanges;
    }
}

package com.calroto.sdk.listeners;

import com.calroto.sdk.changes.LayerChangeEvent;

/**
 * Told of the changes to conversations and messages, on the main thread.
 */
public interface LayerChangeEventListener {
    void onEventMainThread(LayerChangeEvent event);
}

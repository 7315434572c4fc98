package com.calroto.sdk.internal.utils;

/**
 * Holds the marker for listeners that may be held weakly.
 */
public class ListenerIterable {
    /**
     * Marks a listener that may be held weakly.
     */
    public interface WeakRef {
    }
}

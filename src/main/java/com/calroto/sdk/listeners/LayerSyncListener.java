/*
 * Declares the sync callbacks, each given the LayerClient, plus a Weak subtype that combines this
 * listener with ListenerIterable.WeakRef.
 */
package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.utils.ListenerIterable;

import java.util.List;

public interface LayerSyncListener {
    void onBeforeSync(LayerClient layerClient);

    void onSyncProgress(LayerClient layerClient, int progress);

    void onAfterSync(LayerClient layerClient);

    /**
     * Errors arrive as a list, so one call may carry several exceptions.
     */
    void onSyncError(LayerClient layerClient, List<LayerException> exceptions);

    public interface Weak extends ListenerIterable.WeakRef, LayerSyncListener {
    }
}

package com.calroto.sdk.internal.sync;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.session.SyncSession;

import java.util.List;

/**
 * SyncListener is notified before and after synchronization and when
 * synchronization errors occur.
 */
public interface SyncListener {
    /**
     * Called before a synchronization pass starts, paired with the after or error alert.
     */
    void alertOnBeforeSynchronization();

    void alertOnAfterSynchronization(SyncSession.SyncSummary summary);

    /**
     * Receives every error gathered during the pass as one list, not one call per error.
     */
    void alertOnSynchronizationError(List<LayerException> error);
}

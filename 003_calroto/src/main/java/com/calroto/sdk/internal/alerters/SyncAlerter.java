/*
 * Callback contract for a sync run: one call when it starts, one with the reconciliation results
 * and one with the errors.
 */
package com.calroto.sdk.internal.alerters;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.SyncRecon;

import java.util.List;

public interface SyncAlerter {
    void notifySyncStarted();
    void reportSyncResults(SyncRecon.Results results);
    void reportSyncErrors(List<LayerException> errors);
}

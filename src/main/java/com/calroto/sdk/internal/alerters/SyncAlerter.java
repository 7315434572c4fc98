package com.calroto.sdk.internal.alerters;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.SyncRecon;

import java.util.List;

/**
 * The SyncAlerter is notified with basic information about the state of the Sync Process.
 */
public interface SyncAlerter {

    /**
     * Alert to the Sync Status.
     *
     */
    public void alertBeforeSync();

    /**
     * Alerts listeners that reconciliation is complete.
     */
    public void alertAfterSync(SyncRecon.Results reconcileResults);

    /**
     * Alerts listeners that there were sync errors.
     */
    public void alertSyncErrors(List<LayerException> errors);
}

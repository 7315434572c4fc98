/*
 * Callbacks fired before a synchronization run and after it, carrying its result.
 */
package com.calroto.sdk.internal;

import com.calroto.sdk.internal.sync.SyncEngine;

public interface SyncAlerter {

    void alertOnBeforeSynchronization();

    void alertOnAfterSynchronization(SyncEngine.SyncResult syncResult);
}

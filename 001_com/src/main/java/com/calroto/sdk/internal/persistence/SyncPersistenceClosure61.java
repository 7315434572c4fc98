/*
 * Holds a stream database id and, when read is called with an open database, returns the
 * conversation database id that Helper finds for that stream.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;

class SyncPersistenceClosure61 implements SyncPersistence.ReadCallback<Long> {

final SyncPersistence persistence;
/**
 * Fixed at construction; every read call looks up this same id.
 */
final Long streamDbId;

    SyncPersistenceClosure61(SyncPersistence syncPersistence, Long streamDbId) {
        this.persistence = syncPersistence;
        this.streamDbId = streamDbId;
    }


    @Override
    public Long read(SQLiteDatabase db) {
        return Helper.getConversationDbIdFromStreamDbId(db, this.streamDbId);
    }
}

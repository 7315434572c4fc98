/*
 * Holds an event database id and, when read is called with an open database, returns the message
 * database id that Helper finds for that event.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;

class SyncPersistenceClosure62 implements SyncPersistence.ReadCallback<Long> {

final SyncPersistence persistence;
/**
 * Fixed at construction; every read call looks up this same id.
 */
final Long eventDbId;

    SyncPersistenceClosure62(SyncPersistence syncPersistence, Long eventDbId) {
        this.persistence = syncPersistence;
        this.eventDbId = eventDbId;
    }


    @Override
    public Long read(SQLiteDatabase db) {
        return Helper.getMessageDbIdFromEventDbId(db, this.eventDbId);
    }
}

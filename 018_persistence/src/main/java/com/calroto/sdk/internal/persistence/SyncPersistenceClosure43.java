/*
 * A read query rather than work: query calls Load.loadLocalKeyedValues with the captured object
 * type and row id, and returns that result unchanged as an Object.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.LocalKeyedValueImpl;
import com.calroto.sdk.internal.persistence.sync.Load;

final class SyncPersistenceClosure43 implements SyncPersistence.Query {
    final LocalKeyedValueImpl.ObjectType objectType;
    final Long objectDbId;
    final SyncPersistence persistence;

    SyncPersistenceClosure43(SyncPersistence persistence, LocalKeyedValueImpl.ObjectType objectType, Long objectDbId) {
        this.persistence = persistence;
        this.objectType = objectType;
        this.objectDbId = objectDbId;
    }

    @Override
    public final Object query(SQLiteDatabase database) {
        // Callers must cast the result themselves, since it comes back only as Object.
        return Load.loadLocalKeyedValues(database, this.objectType, this.objectDbId);
    }
}

/*
 * Read-only counterpart for remote keyed values: query hands the captured object type and row id
 * to Load.loadRemoteKeyedValues and returns whatever it produces.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.persistence.sync.Load;

final class SyncPersistenceClosure46 implements SyncPersistence.Query {
    final RemoteKeyedValueImpl.ObjectType objectType;
    final Long objectDbId;
    final SyncPersistence persistence;

    SyncPersistenceClosure46(SyncPersistence persistence, RemoteKeyedValueImpl.ObjectType objectType, Long objectDbId) {
        this.persistence = persistence;
        this.objectType = objectType;
        this.objectDbId = objectDbId;
    }

    @Override
    public final Object query(SQLiteDatabase database) {
        // Unlike the Work closures, which return null, this returns the loaded value for the
        // caller to use.
        return Load.loadRemoteKeyedValues(database, this.objectType, this.objectDbId);
    }
}

/*
 * Captures an object type, a row id, a key and a date, then on run forwards all four with the
 * supplied database to Helper.updateRemoteKeyedValue and returns null.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.persistence.sync.Helper;

import java.util.Date;

final class SyncPersistenceClosure45 implements SyncPersistence.Work {
    /**
     * This ObjectType belongs to RemoteKeyedValueImpl, distinct from the LocalKeyedValueImpl type
     * used by the local keyed-value query.
     */
    final RemoteKeyedValueImpl.ObjectType objectType;
    final Long objectDbId;
    final String key;
    final Date date;
    final SyncPersistence persistence;

    SyncPersistenceClosure45(SyncPersistence persistence, RemoteKeyedValueImpl.ObjectType objectType, Long objectDbId, String key, Date date) {
        this.persistence = persistence;
        this.objectType = objectType;
        this.objectDbId = objectDbId;
        this.key = key;
        this.date = date;
    }

    @Override
    public final Object run(SQLiteDatabase database) {
        Helper.updateRemoteKeyedValue(database, this.objectType, this.objectDbId, this.key, this.date);
        return null;
    }
}

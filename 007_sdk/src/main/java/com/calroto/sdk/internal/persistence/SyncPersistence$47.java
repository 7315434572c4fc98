/*
 * Defers loading the remote keyed values of one object: loadObject passes the captured type and id
 * to Load.loadRemoteKeyedValues and returns whatever it yields, untouched; nothing is read until a
 * database is supplied.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.persistence.sync.Load;

final class SyncPersistence$47
  implements SyncPersistence.DatabaseReadOperation
{
  final RemoteKeyedValueImpl.ObjectType objectType;
  final Long objectDbId;
  
  SyncPersistence$47(SyncPersistence persistence, RemoteKeyedValueImpl.ObjectType objectType, Long objectDbId)
  {
    super();
    this.objectType = objectType;
    this.objectDbId = objectDbId;
  }
  
  @Override
  public final Object loadObject(SQLiteDatabase database)
  {
    return Load.loadRemoteKeyedValues(database, objectType, objectDbId);
  }
}

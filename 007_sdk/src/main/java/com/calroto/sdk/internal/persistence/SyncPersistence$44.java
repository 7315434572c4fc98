/*
 * Defers loading the local keyed values of one object: the type and id captured at construction
 * are passed to Load.loadLocalKeyedValues when loadObject gets a database, and its result is
 * returned unchanged.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.LocalKeyedValueImpl;
import com.calroto.sdk.internal.persistence.sync.Load;

final class SyncPersistence$44
  implements SyncPersistence.DatabaseReadOperation
{
  final LocalKeyedValueImpl.ObjectType objectType;
  final Long objectDbId;
  
  SyncPersistence$44(SyncPersistence persistence, LocalKeyedValueImpl.ObjectType objectType, Long objectDbId)
  {
    super();
    this.objectType = objectType;
    this.objectDbId = objectDbId;
  }
  
  @Override
  public final Object loadObject(SQLiteDatabase database)
  {
    return Load.loadLocalKeyedValues(database, objectType, objectDbId);
  }
}

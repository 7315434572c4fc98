/*
 * Defers storing a date under a key for one remote keyed-value object: the four values captured at
 * construction go to Helper.writeRemoteKeyedValueDate when execute runs, which always returns
 * null.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.persistence.sync.Helper;

import java.util.Date;

final class SyncPersistence$46
  implements SyncPersistence.DatabaseWriteOperation
{
  final Date date;
  final String key;
  final RemoteKeyedValueImpl.ObjectType objectType;
  final Long objectDbId;
  
  /**
   * Argument order is type, id, key, date, which differs from the field order.
   */
  SyncPersistence$46(SyncPersistence persistence, RemoteKeyedValueImpl.ObjectType objectType, Long objectDbId, String key, Date date)
  {
    this.objectType = objectType;
    this.objectDbId = objectDbId;
    this.key = key;
    this.date = date;
  }
  
  @Override
  public final Object execute(SQLiteDatabase database)
  {
    Helper.writeRemoteKeyedValueDate(database, objectType, objectDbId, key, date);
    return null;
  }
}

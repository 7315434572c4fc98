/*
 * Defers a participant-event write: the two ids captured at construction are handed to
 * Helper.writeParticipantEvent only when execute receives a database.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;

final class SyncPersistence$40
  implements SyncPersistence.DatabaseWriteOperation
{
  final Long conversationParticipantDbId;
  final Long eventDbId;
  
  SyncPersistence$40(SyncPersistence persistence, Long conversationParticipantDbId, Long eventDbId)
  {
    this.conversationParticipantDbId = conversationParticipantDbId;
    this.eventDbId = eventDbId;
  }
  
  @Override
  public final Object execute(SQLiteDatabase database)
  {
    Helper.writeParticipantEvent(database, conversationParticipantDbId, eventDbId);
    // A write has no value to report, so the caller always gets null.
    return null;
  }
}

/*
 * Holds two database row ids and, when run, passes them with the supplied database to
 * Helper.setConversationParticipantEvent, then returns null.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;

final class SyncPersistenceClosure39 implements SyncPersistence.Work {
    /**
     * Boxed Long ids, so either may be null; they are passed through to the helper without any
     * check.
     */
    final Long conversationParticipantDbId;
    final Long eventDbId;
    final SyncPersistence persistence;

    SyncPersistenceClosure39(SyncPersistence persistence, Long conversationParticipantDbId, Long eventDbId) {
        this.persistence = persistence;
        this.conversationParticipantDbId = conversationParticipantDbId;
        this.eventDbId = eventDbId;
    }

    @Override
    public final Object run(SQLiteDatabase database) {
        Helper.setConversationParticipantEvent(database, this.conversationParticipantDbId, this.eventDbId);
        return null;
    }
}

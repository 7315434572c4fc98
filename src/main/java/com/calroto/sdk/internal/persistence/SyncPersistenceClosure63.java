/*
 * Holds a conversation database id and, when read is called with an open database, returns the
 * sent-message count Helper reports for that conversation.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;

class SyncPersistenceClosure63 implements SyncPersistence.ReadCallback<Integer> {

final SyncPersistence persistence;
/**
 * Fixed at construction; every read call counts messages for this one conversation.
 */
final Long conversationDbId;

    SyncPersistenceClosure63(SyncPersistence syncPersistence, Long conversationDbId) {
        this.persistence = syncPersistence;
        this.conversationDbId = conversationDbId;
    }


    @Override
    public Integer read(SQLiteDatabase db) {
        return Helper.getSentMessageCount(db, this.conversationDbId);
    }
}

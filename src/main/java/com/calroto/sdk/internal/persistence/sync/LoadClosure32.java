/*
 * Read callback that loads a single message by database id. The cursor comes from the
 * recipient-status message query, and the first model mapped from it is returned as a MessageImpl.
 */
package com.calroto.sdk.internal.persistence.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.models.MessageImpl;

final class LoadClosure32 implements Load.ReadCallback<MessageImpl> {
    final Long dbId;

    LoadClosure32(Long dbId) {
        this.dbId = dbId;
    }

    @Override
    public Cursor getCursor(SQLiteDatabase db) {
        return Load.Cursors.messageForRecipientStatus(db, dbId);
    }

    @Override
    public MessageImpl getModels(SQLiteDatabase db, Cursor cursor) {
        return (MessageImpl) Load.CursorToModel.messages(db, cursor).get(0);
    }
}

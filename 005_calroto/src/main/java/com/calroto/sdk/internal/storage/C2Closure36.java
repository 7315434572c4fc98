/*
 * Write operation that stores a new seq on the conversation participant row linked to the captured
 * event database id.
 */
package com.calroto.sdk.internal.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

final class C2Closure36 implements SqlOperations.WriteOperation {
    final Long val$eventDbId;
    final Integer val$seq;
    final SqlOperations this$0;

    C2Closure36(SqlOperations this$0, Long val$eventDbId, Integer val$seq) {
        this.this$0 = this$0;
        this.val$eventDbId = val$eventDbId;
        this.val$seq = val$seq;
    }

    @Override
    public final Object write(SQLiteDatabase database) {
        Long eventDbId = val$eventDbId;
        Integer seq = val$seq;
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        // update returns the number of rows changed, and anything other than exactly one raises
        // the exception. The row must already exist, and its event id must be unique.
        if (database.update("conversation_participants", values, "event_database_identifier=?", new String[]{eventDbId.toString()}) == 1) {
            return null;
        }
        throw new IllegalArgumentException("Could not set Conversation Participant's seq!");
    }
}

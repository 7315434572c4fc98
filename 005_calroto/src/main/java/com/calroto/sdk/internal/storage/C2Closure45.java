/*
 * Write operation that records the server-assigned sequence on a locally stored event, and only
 * once. It loads the event by database id and rejects an event that is missing or already has a
 * server seq. Otherwise it writes seq into the matching events row.
 */
package com.calroto.sdk.internal.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.storage.query.EventQueries;
import com.calroto.transport.model.Event;

final class C2Closure45 implements SqlOperations.WriteOperation {
    final Long val$databaseId;
    final Integer val$serverSequence;
    final SqlOperations this$0;

    C2Closure45(SqlOperations this$0, Long databaseId, Integer serverSequence) {
        this.this$0 = this$0;
        this.val$databaseId = databaseId;
        this.val$serverSequence = serverSequence;
    }

    @Override
    public final Object write(SQLiteDatabase database) {
        long databaseId = this.val$databaseId.longValue();
        int serverSequence = this.val$serverSequence.intValue();
        Event event = EventQueries.getEvent(database, Long.valueOf(databaseId));
        if (event == null) {
            throw new IllegalArgumentException("Event does not exist!");
        } else if (!event.hasServerSeq()) {
            ContentValues values = new ContentValues();
            values.put("seq", Integer.valueOf(serverSequence));
            // The id is passed as a bound argument in decimal, so 42 becomes "42". The update must
            // change exactly one row, or it throws even though the event was just found.
            if (database.update("events", values, "database_identifier=?", new String[]{new StringBuilder().append(databaseId).toString()}) == 1) {
                return null;
            }
            throw new IllegalArgumentException("Could not set event posted!");
        } else {
            throw new IllegalArgumentException("Server sequence already set!");
        }
    }
}

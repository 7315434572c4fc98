/*
 * Read operation that captures an object type and a local database id. When run, it resolves them
 * to the object's id through EventQueries.getObjectId on the database it receives, and returns the
 * result as a plain Object for the caller to cast.
 */
package com.calroto.sdk.internal.storage;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.conversation.SyncRecord;
import com.calroto.sdk.internal.storage.query.EventQueries;

final class C2Closure39 implements SqlOperations.ReadOperation {
    final Long val$objectDbId;
    final SyncRecord.ObjectType val$objectType;
    final SqlOperations this$0;

    C2Closure39(SqlOperations this$0, SyncRecord.ObjectType objectType, Long objectDbId) {
        this.this$0 = this$0;
        this.val$objectType = objectType;
        this.val$objectDbId = objectDbId;
    }

    @Override
    public final Object read(SQLiteDatabase database) {
        return EventQueries.getObjectId(database, this.val$objectType, this.val$objectDbId);
    }
}

/*
 * Read operation that fetches the event holding a given server seq within the stream that has the
 * captured UUID.
 */
package com.calroto.sdk.internal.storage;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.storage.query.EventQueries;

import java.util.UUID;

final class C2Closure41 implements SqlOperations.ReadOperation {
    final Integer val$serverSeq;
    final UUID val$streamId;
    final SqlOperations this$0;

    C2Closure41(SqlOperations this$0, UUID streamId, Integer serverSeq) {
        this.this$0 = this$0;
        this.val$streamId = streamId;
        this.val$serverSeq = serverSeq;
    }

    @Override
    public final Object read(SQLiteDatabase database) {
        // intValue unboxes the seq, so a null serverSeq throws NullPointerException before any
        // query runs.
        return EventQueries.getEventBySeq(database, this.val$streamId, this.val$serverSeq.intValue());
    }
}

/*
 * Write operation that returns the row id of the member entry for the captured stream and member
 * id, inserting the entry first when none exists. The work is delegated to
 * DatabaseQueries.getOrInsertStreamMember.
 */
package com.calroto.sdk.internal.storage;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.storage.query.DatabaseQueries;
import com.calroto.transport.model.Stream;

final class C2Closure9 implements SqlOperations.WriteOperation {
    final String val$memberId;
    final Stream val$stream;
    final SqlOperations this$0;

    C2Closure9(SqlOperations this$0, Stream stream, String memberId) {
        this.this$0 = this$0;
        this.val$stream = stream;
        this.val$memberId = memberId;
    }

    @Override
    public final Object write(SQLiteDatabase database) {
        return DatabaseQueries.getOrInsertStreamMember(database, val$stream, val$memberId);
    }
}

/*
 * Deferred work that, when run against a supplied database, passes a stream, a member id and a
 * deletion date captured at construction to Helper.removeStreamMember.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;
import com.calroto.transport.model.Stream;

import java.util.Date;

final class SyncPersistenceClosure16 implements SyncPersistence.Work {
    final Stream stream;
    final String memberId;
    final Date deletedAt;
    final SyncPersistence persistence;

    SyncPersistenceClosure16(SyncPersistence persistence, Stream stream, String memberId, Date deletedAt) {
        this.persistence = persistence;
        this.stream = stream;
        this.memberId = memberId;
        this.deletedAt = deletedAt;
    }

    @Override
    public final Object run(SQLiteDatabase database) {
        // deletedAt is forwarded unchecked, so a null date reaches the helper as null.
        Helper.removeStreamMember(database, this.stream, this.memberId, this.deletedAt);
        return null;
    }
}

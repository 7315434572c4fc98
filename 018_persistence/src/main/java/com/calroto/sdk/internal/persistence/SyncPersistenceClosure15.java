/*
 * Packages a stream and a member id as deferred work: run passes them, with the database it is
 * given, to Helper.addStreamMember.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.persistence.sync.Helper;
import com.calroto.transport.model.Stream;

final class SyncPersistenceClosure15 implements SyncPersistence.Work {
    final Stream stream;
    final String memberId;
    final SyncPersistence persistence;

    SyncPersistenceClosure15(SyncPersistence persistence, Stream stream, String memberId) {
        this.persistence = persistence;
        this.stream = stream;
        this.memberId = memberId;
    }

    @Override
    public final Object run(SQLiteDatabase database) {
        Helper.addStreamMember(database, this.stream, this.memberId);
        // The Work contract returns an Object, so null is returned because this step yields no
        // result.
        return null;
    }
}

package com.calroto.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.calroto.sqlite.datasource.DataSource;
import com.calroto.sqlite.migrations.Migration;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Brings a database to the latest version its data sources describe, keeping the version in
 * {@code PRAGMA user_version}.
 */
public class SQLiteMigrationManager {

    public enum BootstrapAction {
        /** An empty database gets the schema, then the migrations after its version. */
        APPLY_SCHEMA,
        /** An empty database gets every migration. */
        APPLY_MIGRATIONS
    }

    private final List<DataSource> mDataSources = new LinkedList<DataSource>();

    public SQLiteMigrationManager addDataSource(DataSource dataSource) {
        mDataSources.add(dataSource);
        return this;
    }

    public void manageSchema(SQLiteDatabase db, BootstrapAction action) throws IOException {
        int version = (int) android.database.DatabaseUtils.longForQuery(db, "PRAGMA user_version", null);
        final int startVersion = version;
        for (DataSource source : mDataSources) {
            db.beginTransaction();
            try {
                int sourceVersion = startVersion;
                // Only a fresh database (version 0) under APPLY_SCHEMA with a schema gets the
                // schema, which counts as version 1. Otherwise migrations are filtered from the
                // stored version, so APPLY_MIGRATIONS on version 0 runs them all.
                if (startVersion == 0 && action == BootstrapAction.APPLY_SCHEMA && source.hasSchema()) {
                    execute(db, source.getSchema().getStatements());
                    sourceVersion = 1;
                }
                for (Migration migration : source.getMigrations()) {
                    // Skips migrations at or below the current version. From version 3, migrations
                    // 2 and 3 are skipped and 4 onward run, in list order.
                    if (migration.getVersion() <= sourceVersion) continue;
                    execute(db, migration.getStatements());
                    sourceVersion = migration.getVersion();
                }
                // The max keeps the written version from dropping when a later source stops lower:
                // sources ending at 5 and then 3 leave user_version at 5.
                version = Math.max(version, sourceVersion);
                db.execSQL("PRAGMA user_version = " + version);
                // Without this, endTransaction rolls back the source's statements and its version
                // write. A failing statement skips this line and propagates, leaving earlier
                // sources committed.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private static void execute(SQLiteDatabase db, List<String> statements) {
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }
}

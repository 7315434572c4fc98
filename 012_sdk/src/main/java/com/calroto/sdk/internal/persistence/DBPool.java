package com.calroto.sdk.internal.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.calroto.migration.Migrator;
import com.calroto.migration.source.AssetMigrationSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Builds the underlying SQLiteDatabases and migrates their schema.
 */
public class DBPool {
    final Context context;
    final boolean concurrent;
    final SQLiteDatabase readDatabase;
    final SQLiteDatabase writeDatabase;

    public DBPool(Context context, String databaseName, boolean useConcurrency) {
        this.context = context;
        if (databaseName == null) {
            concurrent = false;
            writeDatabase = readDatabase = SQLiteDatabase.create(null);
        } else {
            concurrent = useConcurrency;
            if (this.concurrent) {
                writeDatabase = openDatabase(this.context, databaseName, this.concurrent);
                readDatabase = openDatabase(this.context, databaseName, this.concurrent);
            } else {
                writeDatabase = openDatabase(this.context, databaseName, this.concurrent);
                readDatabase = writeDatabase;
            }
        }

        // Migrates the write database to schema version 2.
        Migrator migrator = new Migrator();
        migrator.setSource(new AssetMigrationSource(this.context.getApplicationContext(), "schema/schema.sql", "migrations"));
        try {
            // Foreign keys are disabled while migrating.
            writeDatabase.execSQL("PRAGMA foreign_keys=OFF");
            migrator.migrate(writeDatabase, 2);
            writeDatabase.execSQL("PRAGMA foreign_keys=ON");
        } catch (IOException e) {
            close();
            throw new IllegalStateException("Unable to migrate database schema", e);
        }

    }

    private static SQLiteDatabase openDatabase(Context context, String databaseName, boolean concurrent) {
        int retriesAllowed = 10;

        while (true) {
            try {
                if (concurrent) {
                    return context.openOrCreateDatabase(databaseName, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
                } else {
                    return context.openOrCreateDatabase(databaseName, 0, null);
                }
            } catch (SQLiteDatabaseLockedException e) {
                retriesAllowed--;
                if (retriesAllowed < 0)
                    throw e;

                try {
                    TimeUnit.MILLISECONDS.sleep(100L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * Closes the underlying database(s).
     */
    public final synchronized void close() {
        try {
            readDatabase.close();
        } catch (Exception e) { /* no-op */ }
        try {
            writeDatabase.close();
        } catch (Exception e) { /* no-op */ }
    }

    public final boolean isClosed() {
        return !(readDatabase.isOpen() || writeDatabase.isOpen());
    }

}

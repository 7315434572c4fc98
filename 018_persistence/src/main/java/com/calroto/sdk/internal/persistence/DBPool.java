package com.calroto.sdk.internal.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.calroto.migration.Migrator;
import com.calroto.migration.source.AssetMigrationSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DBPool opens a SQLite DB connection and optionally sets up the db as concurrent using WAL (Write-Ahead_Logging).  This
 * enables at least one reader concurrent to one writer to access the DB simultaneously.
 */
public class DBPool {

    final Context context;
    final boolean isConcurrent;
    final SQLiteDatabase writeDatabase;
    /**
     * Both fields refer to one SQLiteDatabase, even in WAL mode.
     */
    final SQLiteDatabase readDatabase;

    /**
     * Static, so only one pool in the process runs migrations at a time.
     */
    static final ReentrantLock migrationLock = new ReentrantLock();

    /**
     * @param context a context to get the database directory
     * @param databaseName the name of the database to open, or null for an in-memory database
     * @param isConcurrent true if WAL (Write-Ahead_Logging) should be used
     */
    public DBPool(Context context, String databaseName, boolean isConcurrent) {
        this.context = context;
        if (databaseName == null) {
            // SQLiteDatabase.create(null) opens an in-memory database, which is never opened in
            // WAL mode.
            this.isConcurrent = false;
            this.writeDatabase = SQLiteDatabase.create(null);
            this.readDatabase = this.writeDatabase;
        } else {
            this.isConcurrent = isConcurrent;
            this.writeDatabase = openDatabase(context, databaseName, this.isConcurrent);
            this.readDatabase = this.writeDatabase;
        }
        Migrator migrator;
        migrationLock.lock();
        try {
            (migrator = new Migrator()).setMigrationSource(new AssetMigrationSource(context.getApplicationContext(), "schema/schema.sql", "migrations"));
            try {
                // Foreign key checks are off while migrations run and come back on only after
                // migrate returns normally.
                writeDatabase.execSQL("PRAGMA foreign_keys=OFF");
                migrator.migrate(writeDatabase, 2);
                writeDatabase.execSQL("PRAGMA foreign_keys=ON");

            } catch (IOException e) {
                writeDatabase.close();
                throw new IllegalStateException(e);
            }
            // VACUUM and ANALYZE run on every successful construction. VACUUM
            // rewrites the whole file, so opening takes longer as the database grows.
            writeDatabase.execSQL("VACUUM");
            writeDatabase.execSQL("ANALYZE");
        } finally {
            migrationLock.unlock();
        }
    }

    private static SQLiteDatabase openDatabase(Context context, String databaseName, boolean isConcurrent) {
        // Up to 11 attempts with a 100 ms sleep after each of the first 10 failures, about 1 s in
        // all, before the lock exception is rethrown.
        int i = 10;
        while (true) {
            try {
                SQLiteDatabase db;
                if (isConcurrent) {
                    db = context.openOrCreateDatabase(databaseName, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
                } else {
                    db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
                }
                return db;
            } catch (SQLiteDatabaseLockedException e) {
                if (--i < 0) throw e;
                // An interrupt stops the retries and rethrows the lock exception.
                try {
                    // try again
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public final synchronized void close() {
        try {
            readDatabase.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            // This is the same object closed just above, so any exception from the second close is
            // ignored.
            writeDatabase.close();
        } catch (Exception e) {
            // ignore
        }
    }

    public final boolean isClosed() {
        return !readDatabase.isOpen() && !writeDatabase.isOpen();
    }
}

/*
 * Holds one change-log entry for the events, streams and stream members tables: the entry's own
 * id, its table, the affected row id and the kind of change. Its enums turn stored names and
 * integer codes into constants, and unknown inputs give null.
 */
package com.calroto.sdk.internal.syncrecon;

import java.util.HashMap;
import java.util.Map;

public class SyncedChange {
    public enum Table {
        EVENTS("events"),
        STREAMS("streams"),
        STREAM_MEMBERS("stream_members");

        final String name;

        Table(String name) {
            this.name = name;
        }

        public static Table[] getAll() {
            return (Table[]) values().clone();
        }

        static final Map<String, Table> tablesByName = new HashMap<String, Table>();

        /**
         * Lazy, synchronized map fill on the first lookup; an unknown name yields null.
         */
        public static synchronized Table fromName(String name) {
            // On the first call the map is filled from all three constants; for example,
            // fromName("streams") then returns STREAMS.
            if (tablesByName.isEmpty())
                for (Table table : getAll())
                    tablesByName.put(table.name, table);
            return tablesByName.get(name);
        }
    }

    public enum ChangeType {
        INSERT(0), UPDATE(1), DELETE(2);

        private final int value;

        ChangeType(int value) {
            this.value = value;
        }

        public static ChangeType[] getAll() {
            return (ChangeType[]) values().clone();
        }

        /**
         * Linear scan over INSERT(0), UPDATE(1) and DELETE(2); fromValue(2) returns DELETE and any
         * other code returns null.
         */
        public static ChangeType fromValue(int value) {
            for (ChangeType changeType : getAll())
                if (changeType.value == value) return changeType;
            return null;
        }
    }

    /**
     * The fields are package-private, so code in this package can read and write them directly.
     */
    Long databaseId;
    Table table;
    Long tableDatabaseId;
    ChangeType changeType;

    public final Long getDatabaseId() {
        return databaseId;
    }

    public final void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public final Table getTable() {
        return table;
    }

    public final void setTable(Table table) {
        this.table = table;
    }

    public final Long getTableDatabaseId() {
        return tableDatabaseId;
    }

    public final void setTableDatabaseId(Long tableDatabaseId) {
        this.tableDatabaseId = tableDatabaseId;
    }

    public final ChangeType getChangeType() {
        return changeType;
    }

    public final void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    /**
     * table must be non-null because its name is read; for example, "SyncedChange: (3): DELETE
     * events.9".
     */
    public String toString() {
        return "SyncedChange: (" + databaseId + "): " + changeType + " " + table.name + "." + tableDatabaseId;
    }
}

/*
 * Holds one entry of a change log: the entry's own database id, the table it touches, the row id
 * in that table and whether the row was inserted, updated or deleted. Nested enums convert stored
 * table names and integer codes to constants and back, and fromName and fromValue return null for
 * values they do not know.
 */
package com.calroto.sdk.internal.syncrecon;

import java.util.HashMap;
import java.util.Map;

public class SyncableChange {
    public enum Table {
        CONVERSATIONS("conversations"),
        CONVERSATION_PARTICIPANTS("conversation_participants"),
        KEYED_VALUES("keyed_values"),
        MESSAGES("messages"),
        MESSAGE_RECIPIENT_STATUS("message_recipient_status");

        /**
         * The stored table name, used as the lookup key by fromName and printed by toString.
         */
        final String name;

        Table(String name) {
            this.name = name;
        }

        public static Table[] getAll() {
            // Returns the constants in declaration order as a separate array.
            return (Table[]) values().clone();
        }

        /**
         * Cache from table name to constant; only fromName fills it, on its first call.
         */
        static final Map<String, Table> tablesByName = new HashMap<String, Table>();

        /**
         * The map is filled lazily on the first lookup. This is synchronized, so concurrent
         * first calls do not fill it at the same time. An unknown name returns null.
         */
        public static synchronized Table fromName(String name) {
            // For example, fromName("messages") returns MESSAGES, while fromName("unknown")
            // returns null.
            if (tablesByName.isEmpty())
                for (Table table : getAll())
                    tablesByName.put(table.name, table);
            return tablesByName.get(name);
        }
    }

    public enum ChangeType {
        /**
         * The integer codes are 0, 1 and 2; fromValue(1) returns UPDATE, and fromValue(5) scans
         * all three constants and returns null.
         */
        INSERT(0), UPDATE(1), DELETE(2);

        private final int value;

        ChangeType(int value) {
            this.value = value;
        }

        public static ChangeType[] getAll() {
            return (ChangeType[]) values().clone();
        }

        public static ChangeType fromValue(int value) {
            for (ChangeType changeType : getAll())
                if (changeType.value == value) return changeType;
            return null;
        }
    }

    /**
     * The fields are package-private, so code in this package can set them without the setters.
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
     * table must be set before this is called because its name is read; for example, id 7, INSERT,
     * MESSAGES and row 42 give "SyncableChange: (7): INSERT messages.42".
     */
    public String toString() {
        return "SyncableChange: (" + databaseId + "): " + changeType + " " + table.name + "." + tableDatabaseId;
    }
}

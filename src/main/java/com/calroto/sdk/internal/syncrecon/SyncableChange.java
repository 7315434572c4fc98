/*
 * Describes one recorded local database change, naming the table, the row's database id and
 * whether it was an insert, update or delete. Table and ChangeType map between the stored forms
 * (table name string, integer code) and enum constants; toString renders the whole record.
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

        final String mTableName;
        /**
         * Filled lazily in fromName because an enum constructor may not touch its own non-constant
         * static fields.
         */
        final static Map<String, Table> sTableNames = new HashMap<String, Table>();

        Table(String tablename) {
            mTableName = tablename;
        }
        public String getTableName() { return mTableName; }

        /**
         * The first call fills the map from values(); later calls only look up. An unknown name
         * such as "users" returns null.
         */
        public static Table fromName(String tablename) {
            if (sTableNames.isEmpty()) {
                for (Table table : values()) {
                    sTableNames.put(table.mTableName, table);
                }
            }
            return sTableNames.get(tablename);
        }
    }


    public enum ChangeType {
        INSERT(0),
        UPDATE(1),
        DELETE(2);

        private final int mValue;

        ChangeType(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }

        /**
         * Linear scan over the three codes; any other value, such as 3, returns null.
         */
        public static ChangeType fromValue(int value) {
            for (ChangeType changeType : values()) {
                if (changeType.getValue() == value) return changeType;
            }
            return null;
        }
    }


    Long mDatabaseId;
    Table mTable;
    Long mTableDatabaseId;
    ChangeType mChangeType;


    public Long getDatabaseId() { return mDatabaseId; }
    public void setDatabaseId(Long id) { mDatabaseId = id; }
    public Table getTable() { return mTable; }
    public void setTable(Table table) { mTable = table; }
    /**
     * An unrecognised table name leaves mTable null.
     */
    public void setTableName(String table) { setTable(Table.fromName(table)); }
    public Long getTableDatabaseId() { return mTableDatabaseId; }
    public void setTableDatabaseId(Long id) { mTableDatabaseId = id; }
    public ChangeType getChangeType() { return mChangeType; }
    public void setChangeType(ChangeType type) { mChangeType = type; }

    @Override
    public String toString() {
        // An unset table prints as null, e.g. "SyncableChange: (7): INSERT messages.42" or "...
        // DELETE null.42".
        return "SyncableChange: (" + getDatabaseId() + "): " + getChangeType() + " " + (getTable() == null ? null : getTable().mTableName) + "." + getTableDatabaseId();
    }
}

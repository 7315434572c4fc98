/*
 * Holds one change record in four nullable fields with plain getters and setters, plus two nested
 * enums that convert between constants and their stored forms: Table by table-name string and
 * ChangeType by integer code. Both reverse lookups return null for unknown input instead of
 * throwing.
 */
package com.calroto.sdk.internal.sync2;

import java.util.HashMap;
import java.util.Map;

/**
 * A recorded change to a row of one of the syncable tables: which table, which row and what kind of change.
 */
public final class PendingRequest
{
    Long databaseId;
    /**
     * The table, combined with tableDatabaseId, identifies the changed row; databaseId is separate
     * and is printed alone in parentheses by toString.
     */
    Table table;
    Long tableDatabaseId;
    ChangeType changeType;

    public final Long getDatabaseId()
    {
        return databaseId;
    }

    public final void setDatabaseId(Long databaseId)
    {
        this.databaseId = databaseId;
    }

    public final Table getTable()
    {
        return table;
    }

    public final void setTable(Table table)
    {
        this.table = table;
    }

    public final Long getTableDatabaseId()
    {
        return tableDatabaseId;
    }

    public final void setTableDatabaseId(Long tableDatabaseId)
    {
        this.tableDatabaseId = tableDatabaseId;
    }

    public final ChangeType getChangeType()
    {
        return changeType;
    }

    public final void setChangeType(ChangeType changeType)
    {
        this.changeType = changeType;
    }

    @Override
    public final String toString()
    {
        // table must be set before this is called, or table.tableName throws NullPointerException;
        // for example, (7, UPDATE, MESSAGES, 42) prints "SyncableChange: (7): UPDATE messages.42".
        return "SyncableChange: (" + databaseId + "): " + changeType + " " + table.tableName + "." + tableDatabaseId;
    }

    public enum Table
    {
        CONVERSATIONS("conversations"),
        CONVERSATION_PARTICIPANTS("conversation_participants"),
        KEYED_VALUES("keyed_values"),
        MESSAGES("messages"),
        MESSAGE_RECIPIENT_STATUS("message_recipient_status");

        final String tableName;
        final static Map<String, Table> tablesByName = new HashMap<String, Table>();

        Table(String tableName)
        {
            this.tableName = tableName;
        }

        public static synchronized Table fromTableName(String tableName)
        {
            // The lookup map is filled on first use.
            if (tablesByName.isEmpty())
            {
                for (Table table : Table.values())
                {
                    tablesByName.put(table.tableName, table);
                }
            }
            // An unknown name such as "users" returns null.
            return tablesByName.get(tableName);
        }
    }

    public enum ChangeType
    {
        INSERT(0),
        UPDATE(1),
        DELETE(2);

        private final int value;

        ChangeType(int value)
        {
            this.value = value;
        }

        public static ChangeType fromValue(int value)
        {
            // A linear scan over three constants; an unmatched code such as 3 falls through to
            // null.
            for (ChangeType changeType : ChangeType.values())
            {
                if (changeType.value == value)
                {
                    return changeType;
                }
            }
            return null;
        }
    }
}

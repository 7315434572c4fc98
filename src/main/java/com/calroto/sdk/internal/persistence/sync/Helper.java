/*
 * Static helpers that read and write the sync tables of an SQLiteDatabase passed in by the caller.
 * Queries are built as SQL strings, sometimes with bound arguments, and each method closes its
 * cursor in a finally block. Lookups return null or false when no row matches. Most updates and
 * deletes check the affected-row count and throw IllegalArgumentException unless exactly one row
 * changed. Only dropSchema opens its own transaction, so any other sequence of calls that must be
 * atomic, such as the read-then-write of a client sequence, depends on the caller's transaction.
 */
package com.calroto.sdk.internal.persistence.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.syncrecon.SyncableChange;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.thrift.sync.EventType;
import com.calroto.transport.util.UUIDUtils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Helper {

    public static void dropSchema(SQLiteDatabase db) {
        Cursor c = null;
        try {
            db.execSQL("PRAGMA foreign_keys=OFF");
            db.beginTransaction();
            // The sqlite_master query returns each table name, and the loop drops each table while
            // the cursor is still open.
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            while (c.moveToNext()) {
                String table = c.getString(0);
                // Internal tables with the sqlite_ prefix, such as sqlite_sequence, belong to
                // SQLite itself and are skipped.
                if (table.startsWith("sqlite_")) {
                    continue;
                }
                db.execSQL("DROP TABLE " + c.getString(0));
            }
            // The cursor is closed before the commit is marked. The finally block closes it only
            // if an exception was thrown before this line.
            c.close();
            db.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was never reached, endTransaction rolls back every drop,
            // and foreign keys are still re-enabled afterwards.
            db.endTransaction();
            db.execSQL("PRAGMA foreign_keys=ON");
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }


    /**
     * Reports whether the event already has a stored content part with this part id. moveToNext is
     * false on an empty result, so the answer is true only when a matching row exists.
     */
    public static boolean eventContentPartExists(SQLiteDatabase db, Event event, int eventContentPartId) {
        Cursor cursor = null;
        try {
            String query = "SELECT 1 FROM event_content_parts" +
                    " WHERE event_content_part_id = " + eventContentPartId +
                    " AND event_database_identifier = " + event.getDatabaseId();
            cursor = db.rawQuery(query, null);
            return cursor.moveToNext();
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * serverSeq must be non-null because toString is called on it. A null streamDbId is
     * concatenated as the text null, and "= null" matches no row in SQL, so the result is false.
     */
    public static boolean eventExists(SQLiteDatabase db, Long streamDbId, Integer serverSeq) {
        Cursor cursor = null;
        try {
            String query = "SELECT 1 FROM events" +
                    " WHERE stream_database_identifier = " + streamDbId +
                    " AND seq = " + serverSeq.toString();
            cursor = db.rawQuery(query, null);
            return cursor.moveToNext();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the rowid of the stream/member pair, or null when the pair is absent. memberId is
     * bound as an argument, and the stream's database id is concatenated into the SQL.
     */
    public static Long streamMemberRowId(SQLiteDatabase db, Stream stream, String memberId) {
        Cursor cursor = null;
        try {
            String query = "SELECT _ROWID_ FROM stream_members" +
                    " WHERE stream_database_identifier = " + stream.getDatabaseId() +
                    " AND member_id = ?";
            cursor = db.rawQuery(query, new String[]{memberId});
            if (!cursor.moveToNext()) return null;
            return cursor.getLong(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /*
     * ###############
     * ### STREAMS ###
     * ###############
     */
    public static Long streamDatabaseId(SQLiteDatabase db, UUID streamId) {
        // Maps a stream UUID to its local database_identifier, or returns null when no stream row
        // uses that UUID. The UUID is written into the SQL text through Util.uuidToHex.
        Cursor cursor = null;
        try {
            String query = "SELECT database_identifier" +
                    " FROM streams" +
                    " WHERE stream_id = " + Util.uuidToHex(streamId);
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return cursor.getLong(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Reverse of streamDatabaseId. It returns null both when the row is missing and when stream_id
     * is NULL. Otherwise the stored blob is turned back into a UUID with UUIDUtils.fromBytes.
     */
    public static UUID streamId(SQLiteDatabase db, Long streamDatabaseId) {
        Cursor cursor = null;
        try {
            String query = "SELECT stream_id" +
                    " FROM streams" +
                    " WHERE database_identifier = " + streamDatabaseId.toString();
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            if (cursor.isNull(0)) return null;
            return UUIDUtils.fromBytes(cursor.getBlob(0));
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Returns the stream's seq column, looked up by UUID. The result is null only when no stream
     * row matches.
     */
    public static Integer getServerSequence(SQLiteDatabase db, UUID streamId) {
        Integer currentSeq = null;
        Cursor cursor = null;
        try {
            String query = "SELECT seq" +
                    " FROM streams" +
                    " WHERE stream_id = " + Util.uuidToHex(streamId);
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                currentSeq = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return currentSeq;
    }


    /**
     * Same lookup as the UUID overload, keyed by the local database id instead.
     */
    public static Integer getServerSequence(SQLiteDatabase db, Long streamDatabaseId) {
        Integer currentSeq = null;
        Cursor cursor = null;
        try {
            String query = "SELECT seq" +
                    " FROM streams" +
                    " WHERE database_identifier = " + streamDatabaseId;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                currentSeq = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return currentSeq;
    }


    /**
     * Reads client_seq for the stream. The query also selects database_identifier, but only column
     * 0 is read. Returns null when the stream row is missing.
     */
    public static Integer getClientSequenceByStreamId(SQLiteDatabase db, Long streamDatabaseId) {
        Cursor cursor = null;
        try {
            String query = "SELECT client_seq, database_identifier" +
                    " FROM streams" +
                    " WHERE database_identifier = " + streamDatabaseId;
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Overwrites client_seq for one stream by database id. Exactly one row must match, or
     * IllegalArgumentException is thrown.
     */
    public static void setClientSequence(SQLiteDatabase db, Long streamDatabaseId, Integer value) {
        ContentValues values = new ContentValues();
        values.put("client_seq", value);
        int count = db.update("streams", values,
                "database_identifier=?",
                new String[]{streamDatabaseId.toString()});
        if (count != 1) throw new IllegalArgumentException("Could not increment client sequence!");
    }


    /**
     * UUID-keyed version of the setter above. The stream id goes into the WHERE text through
     * Util.uuidToHex with no bind arguments, and the same exactly-one-row rule applies.
     */
    public static void setClientSequence(SQLiteDatabase db, UUID streamId, Integer value) {
        ContentValues values = new ContentValues();
        values.put("client_seq", value);
        int count = db.update("streams", values,
                "stream_id=" + Util.uuidToHex(streamId), null);
        if (count != 1) throw new IllegalArgumentException("Could not increment client sequence!");
    }


    /**
     * Returns the current value and stores value + 1. For example, client_seq 4 returns 4 and
     * leaves 5 in the row. The read and the write are two separate statements, so they are atomic
     * only inside the caller's transaction.
     */
    public static Integer getAndIncrementClientSequenceByStreamId(SQLiteDatabase db, Long streamDatabaseId) {
        Integer currentSeq = getClientSequenceByStreamId(db, streamDatabaseId);
        // A missing stream fails here, before any write is attempted.
        if (currentSeq == null) throw new IllegalArgumentException("Could not find stream for ID: " + streamDatabaseId);
        setClientSequence(db, streamDatabaseId, currentSeq + 1);
        return currentSeq;
    }


    /**
     * Collects the server seqs of the events stored for a stream, found by joining events to
     * streams on the database id. The LinkedHashSet keeps the ascending ORDER BY order and drops
     * duplicates. An unknown stream gives an empty set.
     */
    public static Set<Integer> getExistingStreamEventSeqs(SQLiteDatabase db, UUID streamId) {
        Set<Integer> seqs = new LinkedHashSet<Integer>();
        Cursor cursor = null;
        try {
            String query = "SELECT events.seq FROM events, streams " +
                    "WHERE events.stream_database_identifier=streams.database_identifier " +
                    "AND streams.stream_id=" + Util.uuidToHex(streamId) + " " +
                    "ORDER BY events.seq";
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                seqs.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return seqs;
    }


    /*
     * ###############
     * ### Events ####
     * ###############
     */
    public static boolean setEventPosted(SQLiteDatabase db, long databaseId, int serverSequence) {
        // Loads the event first so that a missing event, or one that already has a server seq, is
        // rejected before anything is written. The method then returns true; every failure is
        // thrown instead of being returned as false.
        Event event = Load.event(db, databaseId);
        if (event == null) throw new IllegalArgumentException("Event does not exist!");
        if (event.isSetSeq()) throw new IllegalArgumentException("Server sequence already set!");

        ContentValues values = new ContentValues();
        values.put("seq", serverSequence);
        // The seq column is written with the server's sequence number, and exactly one events row
        // must change.
        int count = db.update("events", values, "database_identifier=?", new String[]{"" + databaseId});
        if (count != 1) throw new IllegalArgumentException("Could not set event posted!");
        return true;
    }


    /*
     * #########################
     * ### Unprocessed Event ###
     * ###############
     */
    public static boolean setEventProcessed(SQLiteDatabase db, long databaseId) {
        // An event counts as processed once its row in unprocessed_events is gone. Exactly one row
        // must be deleted, so calling this twice for the same event throws.
        int count = db.delete("unprocessed_events", "event_database_identifier=?",
                new String[]{"" + databaseId});
        if (count != 1) throw new IllegalArgumentException("Could not set event processed!");
        return true;
    }


    /*
     * ################################
     * ### Event Content Parts ########
     * ################################
     */
    public static void loadEventContentParts(SQLiteDatabase db, Event event) {
        // Fills the event's content from event_content_parts in part-id order. Types and blobs are
        // built as two lists that line up by index.
        Cursor cursor = null;

        try {
            String query = "SELECT type, value" +
                    " FROM event_content_parts" +
                    " WHERE event_database_identifier = " + event.getDatabaseId() +
                    " ORDER BY event_content_part_id";

            List<String> contentTypes = new LinkedList<String>();
            List<byte[]> inlineContent = new LinkedList<byte[]>();

            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                String contentType = cursor.getString(0);
                byte[] value = cursor.getBlob(1);
                contentTypes.add(contentType);
                // A NULL blob is still added as a null entry, so inlineContent keeps the same
                // length and order as contentTypes.
                inlineContent.add(value == null ? null : value);
            }
            // The setters run only when at least one part row was found. An event with no parts
            // keeps whatever content fields it already had.
            if (!contentTypes.isEmpty()) {
                event.setContent_types(contentTypes);
            }
            if (!inlineContent.isEmpty()) {
                event.setInlineContentPartBytes(inlineContent);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /*
     * ###############################
     * ### Syncable Change Deletes ###
     * ###############
     */
    public static void deleteSyncableChange(SQLiteDatabase db, SyncableChange syncableChange) {
        // The change is matched by change_identifier against the SyncableChange's database id.
        // Exactly one row must be removed.
        int count = db.delete("syncable_changes",
                "change_identifier = ?", new String[]{syncableChange.getDatabaseId().toString()});
        if (count != 1) throw new IllegalArgumentException("Could not delete syncable change!");
    }




    /*
     * ###################################
     * ### Stream Member Adds, Deletes ###
     * ###############
     */
    public static Long addStreamMember(SQLiteDatabase db, Stream stream, String memberId) {
        // Idempotent insert. The ContentValues are built first, but if the stream/member pair
        // already exists its rowid is returned and nothing is written.
        ContentValues values = Persist.Values.streamMember(stream, memberId);

        // Check if it already exists
        Long dbId = streamMemberRowId(db, stream, memberId);
        if (dbId != null) return dbId;

        // Else insert
        dbId = db.insert("stream_members", null, values);
        // SQLiteDatabase.insert returns -1 on failure, and that case becomes an exception.
        if (dbId == -1) throw new IllegalArgumentException("Could not insert stream member");
        return dbId;
    }


    public static void deleteStreamMember(SQLiteDatabase db, Stream stream, String memberId) {
        // Deleting a member that is not stored is a no-op. Otherwise the delete must remove
        // exactly one row.
        Long dbId = streamMemberRowId(db, stream, memberId);
        if (dbId == null) return;

        int count = db.delete("stream_members",
                "stream_database_identifier=? AND member_id=?",
                new String[]{stream.getDatabaseId().toString(), memberId});
        if (count != 1) throw new IllegalArgumentException("Could not delete stream member");
    }



    /*
     * ###############################
     * ### Conversation Participants ###
     * ###############
     */
    public static boolean conversationParticipantExists(SQLiteDatabase db, Long conversationDatabaseId, String memberId) {
        // Both the conversation id and the member id are bound as arguments. Rows match whatever
        // their deleted_at value is.
        Cursor cursor = null;
        try {
            String query = "SELECT 1 FROM conversation_participants" +
                    " WHERE conversation_database_identifier = ?" +
                    " AND member_id = ?";
            cursor = db.rawQuery(query, new String[]{conversationDatabaseId.toString(), memberId});
            return cursor.moveToNext();
        } finally {
            if (cursor != null) cursor.close();
        }
    }




    /*
     * ########################
     * ### Set Deleted Dates ###
     * ###############
     */
    public static void updateConversationDeletedAt(SQLiteDatabase db, Conversation conversation) {
        // The cast means only ConversationImpl instances are accepted; any other Conversation
        // throws ClassCastException. A null deletedAt clears the column, and any other value is
        // stored as epoch milliseconds from Date.getTime.
        ConversationImpl impl = (ConversationImpl) conversation;

        ContentValues values = new ContentValues();
        if (impl.getDeletedAt() == null) {
            values.putNull("deleted_at");
        } else {
            values.put("deleted_at", impl.getDeletedAt().getTime());
        }
        int count = db.update("conversations", values,
                "database_identifier = ?", new String[]{impl.getDatabaseId().toString()});
        if (count != 1)
            throw new IllegalArgumentException("Could not mark conversation deleted!");
    }


    public static void updateMessageDeletedAt(SQLiteDatabase db, Message message) {
        // Same rule as for conversations, applied to the messages row of a MessageImpl. A null
        // deletedAt writes NULL, and otherwise the value is epoch milliseconds.
        MessageImpl impl = (MessageImpl) message;

        ContentValues values = new ContentValues();
        if (impl.getDeletedAt() == null) {
            values.putNull("deleted_at");
        } else {
            values.put("deleted_at", impl.getDeletedAt().getTime());
        }
        int count = db.update("messages", values,
                "database_identifier = ?", new String[]{impl.getDatabaseId().toString()});
        if (count != 1)
            throw new IllegalArgumentException("Could not mark message deleted!");
    }

    /**
     * Same deleted_at rule, applied to one conversation_participants row keyed by its own database
     * id.
     */
    public static void updateConversationParticipantDeletedAt(SQLiteDatabase db, ConversationParticipantImpl participant) {
        ContentValues values = new ContentValues();
        if (participant.getDeletedAt() == null) {
            values.putNull("deleted_at");
        } else {
            values.put("deleted_at", participant.getDeletedAt().getTime());
        }
        int count = db.update("conversation_participants", values,
                "database_identifier = ?", new String[]{participant.getDatabaseId().toString()});
        if (count != 1)
            throw new IllegalArgumentException("Could not mark conversation participant deleted!");
    }

    /**
     * Stamps deleted_at with the current time. seq and event_database_identifier are written only
     * when they are non-null, so a null argument leaves the stored value as it is. The row is
     * found by conversation and member, and exactly one must match.
     */
    public static void markConversationParticipantDeleted(SQLiteDatabase db, Long conversationDatabaseId, Long eventDbId, Integer seq, String memberId) {
        ContentValues values = new ContentValues();
        values.put("deleted_at", new Date().getTime());
        if (seq != null) values.put("seq", seq);
        if (eventDbId != null) {
            values.put("event_database_identifier", eventDbId);
        }

        int count = db.update("conversation_participants", values,
                "conversation_database_identifier = ?" +
                        " AND member_id = ?",
                new String[]{conversationDatabaseId.toString(), memberId});
        if (count != 1)
            throw new IllegalArgumentException("Could not mark conversation participant deleted!");
    }




    /*
     * ######################
     * ### Message Events ###
     * ###############
     */
    public static void setMessageEvent(SQLiteDatabase db, Long messageDbId, Long eventDbId) {
        // Links a message row to the event row it was sent or received as. Exactly one message
        // must match.
        ContentValues values = new ContentValues();
        values.put("event_database_identifier", eventDbId);
        int count = db.update("messages", values, "database_identifier=?", new String[]{messageDbId.toString()});
        if (count != 1) throw new IllegalArgumentException("Could not set Message's event reference!");
    }

    /**
     * Copies a seq onto the message that references the given event. This requires exactly one
     * message linked to that event id.
     */
    public static void setMessageSeqByEvent(SQLiteDatabase db, Long eventDbId, Integer seq) {
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        int count = db.update("messages", values, "event_database_identifier=?", new String[]{eventDbId.toString()});
        if (count != 1) throw new IllegalArgumentException("Could not set Message's seq!");
    }




    /*
     * ################################################
     * ### CONVERSATION PARTICIPANT EVENTING METHODS ###
     * ###############
     */
    public static void setConversationParticipantEvent(SQLiteDatabase db, Long conversationParticipantDbId, Long eventDbId) {
        // Participant counterpart of setMessageEvent. It links the participant row to its event,
        // and exactly one row must match.
        ContentValues values = new ContentValues();
        values.put("event_database_identifier", eventDbId);
        int count = db.update("conversation_participants", values, "database_identifier=?", new String[]{conversationParticipantDbId.toString()});
        if (count != 1)
            throw new IllegalArgumentException("Could not set Conversation Participant's event reference!");
    }

    /**
     * Participant counterpart of setMessageSeqByEvent. Exactly one participant row may reference
     * the event.
     */
    public static void setConversationParticipantSeqByEvent(SQLiteDatabase db, Long eventDbId, Integer seq) {
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        int count = db.update("conversation_participants", values, "event_database_identifier=?", new String[]{eventDbId.toString()});
        if (count != 1)
            throw new IllegalArgumentException("Could not set Conversation Participant's seq!");
    }





    /*
     * ########################
     * ### Delete Database ###
     * ###############
     */
    public static void deleteStream(SQLiteDatabase db, Long streamDbId) {
        // Unlike the updates above, the delete count is not checked, so a missing stream is
        // ignored silently.
        db.delete("streams",
                "database_identifier=?", new String[]{streamDbId.toString()});
    }

    /**
     * Same unchecked delete, applied to an events row.
     */
    public static void deleteEvent(SQLiteDatabase db, Long eventDbId) {
        db.delete("events",
                "database_identifier=?", new String[]{eventDbId.toString()});
    }

    /**
     * Keeps the event row and its identifiers and seq, but sets its type to TOMBSTONE and nulls
     * the listed descriptive columns. Exactly one row must change.
     */
    public static void tombstoneEvent(SQLiteDatabase db, Event event) {
        ContentValues values = new ContentValues();
        values.put("type", EventType.TOMBSTONE.getValue());
        values.putNull("subtype");
        values.putNull("external_content_id");
        values.putNull("member_id");
        values.putNull("target_seq");
        values.putNull("version");
        int count = db.update("events", values,
                "database_identifier = ?", new String[]{event.getDatabaseId().toString()});
        if (count != 1)
            throw new IllegalArgumentException("Could not tombstone event!");
    }





    /*
     * ###########################
     * ### Object Identifiers ###
     * ###############
     */
    public static Uri getConversationObjectIdByStream(SQLiteDatabase db, Long streamDbId) {
        // Returns the object identifier of the conversation stored for a stream, parsed as a Uri.
        // Only the first matching row is used, and null is returned when there is none.
        Cursor cursor = null;
        try {
            String query = "SELECT object_identifier" +
                    " FROM conversations" +
                    " WHERE stream_database_identifier = " + streamDbId;
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return Uri.parse(cursor.getString(0));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same Uri lookup, keyed by the conversation's own database id.
     */
    public static Uri getConversationObjectId(SQLiteDatabase db, Long conversationDbId) {
        Cursor cursor = null;
        try {
            String query = "SELECT object_identifier" +
                    " FROM conversations" +
                    " WHERE database_identifier = " + conversationDbId;
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return Uri.parse(cursor.getString(0));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Finds the message linked to an event and returns its object identifier as a Uri, or null
     * when no message references the event.
     */
    public static Uri getMessageObjectIdByEvent(SQLiteDatabase db, Long eventDbId) {
        Cursor cursor = null;
        try {
            String query = "SELECT object_identifier" +
                    " FROM messages" +
                    " WHERE event_database_identifier = " + eventDbId;
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return Uri.parse(cursor.getString(0));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same Uri lookup, keyed by the message's database id.
     */
    public static Uri getMessageObjectId(SQLiteDatabase db, Long messageDbId) {
        Cursor cursor = null;
        try {
            String query = "SELECT object_identifier" +
                    " FROM messages" +
                    " WHERE database_identifier = " + messageDbId;
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return Uri.parse(cursor.getString(0));
        } finally {
            if (cursor != null) cursor.close();
        }
    }





    /*
     * ###################################
     * ### Sent Message Count Queries ###
     * ###############
     */
    public static Integer getSentMessageCount(SQLiteDatabase db, Long conversationDbId) {
        // COUNT(*) always returns one row, so this yields 0 rather than null for a conversation
        // with no sent messages. Rows with is_draft = 0 are counted, and deleted_at is not
        // checked.
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(*) FROM messages" +
                    " WHERE conversation_database_identifier = " + conversationDbId +
                    " AND is_draft = 0";
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) return null;
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }



    /*
     * ##############################
     * ### Array Result Queries ###
     * ###############
     */
    public static List<Uri> getConversationUris(SQLiteDatabase db) {
        // Returns the Uri of every conversation, ordered by database id. The list is empty when
        // there are none.
        Cursor cursor = null;
        List<Uri> uris = new LinkedList<Uri>();
        try {
            String query = "SELECT object_identifier FROM conversations " +
                    "ORDER BY conversations.database_identifier";
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) uris.add(Uri.parse(cursor.getString(0)));
        } finally {
            if (cursor != null) cursor.close();
        }
        return uris;
    }

    /**
     * "message_index IS NULL" evaluates to 0 or 1, so indexed messages come first, then index
     * order, with database id breaking ties. For example, indexes 2, null, 1 come back as 1, 2,
     * null. Deleted messages are included.
     */
    public static List<Uri> getConversationMessageUris(SQLiteDatabase db, Long conversationDbId) {
        Cursor cursor = null;
        List<Uri> uris = new LinkedList<Uri>();
        try {
            String query = "SELECT object_identifier FROM messages " +
                    "WHERE messages.conversation_database_identifier = " + conversationDbId + " " +
                    "ORDER BY message_index IS NULL, " +
                    "message_index, " +
                    "database_identifier";
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) uris.add(Uri.parse(cursor.getString(0)));
        } finally {
            if (cursor != null) cursor.close();
        }
        return uris;
    }

    /**
     * Orders non-deleted messages from their events rather than from message_index. The LEFT OUTER
     * JOIN keeps messages that have no event, and those sort last. The rest sort by preceding_seq,
     * then client_seq, then creator_id, with the message database id as the final tie-break.
     */
    public static List<Uri> getConversationMessageUrisRecalculatingConversationalOrder(SQLiteDatabase db, Long conversationDbId) {
        List<Uri> uris = new LinkedList<Uri>();
        Cursor cursor = null;
        try {
            String query = "SELECT object_identifier FROM messages LEFT OUTER JOIN events ON events.database_identifier = messages.event_database_identifier " +
                    "WHERE messages.deleted_at IS NULL " +
                    "AND messages.conversation_database_identifier = " + conversationDbId + " " +
                    "ORDER BY event_database_identifier IS NULL, " +
                    "events.preceding_seq, " +
                    "events.client_seq, " +
                    "events.creator_id, " +
                    "messages.database_identifier";
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                uris.add(Uri.parse(cursor.getString(0)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return uris;
    }


    public static List<Uri> getConversationUrisWithParticipants(SQLiteDatabase db, List<String> participants) {
        // Each member id is escaped so it can be placed directly inside the IN (...) list.
        List<String> escaped = new LinkedList<String>();
        for (String unescaped : participants) {
            // sqlEscapeString already wraps the value in single quotes
            escaped.add(DatabaseUtils.sqlEscapeString(unescaped));
        }
        // Counts list entries, not distinct members. With ["a", "a"] the count is 2, but at most
        // one distinct member can match, so no conversation is returned.
        int participantCount = escaped.size();

        Cursor cursor = null;
        List<Uri> uris = new LinkedList<Uri>();
        // The subquery keeps conversations that contain every listed member. The outer HAVING then
        // requires the total participant count to equal the list size, so there are no extra
        // members. For the list [a, b], {a, b} matches, {a, b, c} passes the subquery but fails 3
        // ≠ 2, and {a} fails the subquery. Participant rows are counted regardless of deleted_at.
        try {
            String query = "SELECT conversations.object_identifier " +
                    "FROM conversations LEFT JOIN conversation_participants ON conversation_participants.conversation_database_identifier = conversations.database_identifier " +
                    "WHERE conversations.database_identifier IN " +
                    "(SELECT conversations.database_identifier " +
                    "FROM conversations JOIN conversation_participants ON conversation_participants.conversation_database_identifier = conversations.database_identifier " +
                    "WHERE conversation_participants.member_id IN (" + TextUtils.join(", ", escaped) + ") " +
                    "GROUP BY conversation_participants.conversation_database_identifier " +
                    "HAVING count(DISTINCT conversation_participants.member_id) = CAST(? AS INTEGER)) " +
                    "GROUP BY conversation_participants.conversation_database_identifier " +
                    "HAVING count(conversation_participants.member_id) = " + participantCount + " " +
                    "ORDER BY conversations.database_identifier";
            // The same count is bound here for the subquery's CAST(? AS INTEGER) and concatenated
            // into the outer HAVING, so both checks compare against the same number.
            cursor = db.rawQuery(query, new String[]{String.valueOf(participantCount)});
            while (cursor.moveToNext()) uris.add(Uri.parse(cursor.getString(0)));
        } finally {
            if (cursor != null) cursor.close();
        }
        return uris;
    }
}

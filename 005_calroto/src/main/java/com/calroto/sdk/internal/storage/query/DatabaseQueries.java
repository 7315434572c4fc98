/*
 * Static SQLite helpers for the storage layer, each taking an open SQLiteDatabase, and every
 * cursor they open is closed in a finally block. Most are single-row lookups that map between
 * stream, event, message and conversation database ids, UUIDs, seqs and object-identifier Uris.
 * When no row matches they return null, false or -1. The rest list Uris in a fixed order, load an
 * event's content parts onto the Event, insert a stream member when missing, or drop every table.
 * Only dropAllTables opens a transaction itself.
 */
package com.calroto.sdk.internal.storage.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.calroto.transport.model.Event;
import com.calroto.transport.model.Stream;
import com.calroto.transport.util.UuidUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class DatabaseQueries {
    public static void dropAllTables(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            db.execSQL("PRAGMA foreign_keys=OFF");
            db.beginTransaction();
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            while (cursor.moveToNext()) {
                // Names starting with sqlite_ belong to SQLite's internal tables, which cannot be
                // dropped, so they are skipped.
                if (!cursor.getString(0).startsWith("sqlite_")) {
                    db.execSQL("DROP TABLE " + cursor.getString(0));
                }
            }
            // The cursor is closed before the transaction is marked successful. If anything throws
            // first, endTransaction rolls back every drop and the finally block closes the cursor.
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.execSQL("PRAGMA foreign_keys=ON");
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static boolean hasContentPart(SQLiteDatabase database, Event event, int index) {
        Cursor cursor = null;
        try {
            // Both numbers are concatenated into the SQL. The query only tests whether a row
            // exists for this part index of this event.
            cursor = database.rawQuery(new StringBuilder("SELECT 1 FROM event_content_parts WHERE event_content_part_id = ").append(index).append(" AND event_database_identifier = ").append(event.getDatabaseId()).toString(), null);
            if (!cursor.moveToNext()) {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    public static boolean hasEventWithSeq(SQLiteDatabase database, Long streamDbId, Integer serverSeq) {
        Cursor cursor = null;
        try {
            // A null streamDbId becomes the text null, and = NULL never matches, so the result is
            // false. A null serverSeq throws NullPointerException on toString.
            cursor = database.rawQuery("SELECT 1 FROM events WHERE stream_database_identifier = " + streamDbId + " AND seq = " + serverSeq.toString(), null);
            if (!cursor.moveToNext()) {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    public static Long getStreamMemberId(SQLiteDatabase database, Stream stream, String userId) {
        Cursor cursor = null;
        try {
            // Returns the rowid of the member row. The member id is bound as an argument, while
            // the stream's database id is concatenated.
            cursor = database.rawQuery("SELECT _ROWID_ FROM stream_members WHERE stream_database_identifier = " + stream.getDatabaseId() + " AND member_id = ?", new String[]{userId});
            if (cursor.moveToNext()) {
                return Long.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Long getStreamDbId(SQLiteDatabase database, UUID streamId) {
        Cursor cursor = null;
        try {
            // QueryUtils.uuidLiteral supplies the UUID in SQL literal form, and a UUID with no
            // matching stream gives null.
            cursor = database.rawQuery("SELECT database_identifier FROM streams WHERE stream_id = " + QueryUtils.uuidLiteral(streamId), null);
            if (cursor.moveToNext()) {
                return Long.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static UUID getStreamId(SQLiteDatabase database, Long streamDbId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT stream_id FROM streams WHERE database_identifier = " + streamDbId.toString(), null);
            if (cursor.moveToNext()) {
                // null is returned both when no stream has that database id and when its stream_id
                // is NULL. Otherwise the blob is converted by UuidUtils.fromBytes.
                if (cursor.isNull(0)) {
                    return null;
                }
                return UuidUtils.fromBytes(cursor.getBlob(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Integer getStreamSeq(SQLiteDatabase database, UUID streamId) {
        Integer currentSeq = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT seq FROM streams WHERE stream_id = " + QueryUtils.uuidLiteral(streamId), null);
            // currentSeq stays null only when no stream row matches the UUID.
            if (cursor.moveToNext()) {
                currentSeq = Integer.valueOf(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return currentSeq;
    }

    public static Integer getStreamClientSeq(SQLiteDatabase database, Long streamDbId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT client_seq FROM streams WHERE database_identifier = " + streamDbId, null);
            if (cursor.moveToNext()) {
                return Integer.valueOf(cursor.getInt(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Set<Integer> getEventSeqs(SQLiteDatabase database, UUID streamId) {
        Set<Integer> seqs = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            // The join ties each event to its stream through the stream's database id, so every
            // event of the stream with this UUID is listed in ascending seq.
            String query = new StringBuilder("SELECT events.seq FROM events, streams WHERE events.stream_database_identifier=streams.database_identifier AND streams.stream_id=").append(QueryUtils.uuidLiteral(streamId)).append(" ORDER BY events.seq").toString();
            cursor = database.rawQuery(query, null);
            // The LinkedHashSet keeps the ascending order and drops repeats, so seqs 1, 2, 2, 5
            // give {1, 2, 5}.
            while (cursor.moveToNext()) {
                seqs.add(Integer.valueOf(cursor.getInt(0)));
            }
            return seqs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void loadContentParts(SQLiteDatabase database, Event event) {
        Cursor cursor = null;
        try {
            String query = new StringBuilder("SELECT type, value FROM event_content_parts WHERE event_database_identifier = ").append(event.getDatabaseId()).append(" ORDER BY event_content_part_id").toString();
            List<String> eventTypes = new LinkedList<>();
            List<byte[]> eventContents = new LinkedList<>();
            cursor = database.rawQuery(query, null);
            // Types and contents are added together row by row, so the two lists stay the same
            // length and in part-id order.
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                byte[] content = cursor.getBlob(1);
                eventTypes.add(type);
                eventContents.add(content);
            }
            // With no part rows both assignments are skipped, leaving whatever types and inline
            // content the event already carried.
            if (!eventTypes.isEmpty()) {
                event.contentTypes = eventTypes;
            }
            if (!eventContents.isEmpty()) {
                event.setInlineContent(eventContents);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Long getOrInsertStreamMember(SQLiteDatabase database, Stream stream, String userId) {
        ContentValues contentValues = Tables.StreamMembers.contentValues(stream, userId);
        // An existing member row wins. The prepared contentValues are used only when the lookup
        // finds nothing.
        Long streamMemberId = getStreamMemberId(database, stream, userId);
        if (streamMemberId != null) {
            return streamMemberId;
        }
        Long streamMemberId2 = Long.valueOf(database.insert("stream_members", null, contentValues));
        // SQLiteDatabase.insert returns -1 on error instead of throwing, and that is turned into
        // an exception here.
        if (streamMemberId2.longValue() != -1) {
            return streamMemberId2;
        }
        throw new IllegalArgumentException("Could not insert stream member");
    }

    public static boolean hasConversationParticipant(SQLiteDatabase database, Long conversationId, String participant) {
        Cursor cursor = null;
        try {
            // Both values are bound as arguments. A null conversationId throws
            // NullPointerException on toString before the query runs.
            cursor = database.rawQuery("SELECT 1 FROM conversation_participants WHERE conversation_database_identifier = ? AND member_id = ?", new String[]{conversationId.toString(), participant});
            if (!cursor.moveToNext()) {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    public static Uri getConversationUriByStream(SQLiteDatabase database, Long streamDbId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT object_identifier FROM conversations WHERE stream_database_identifier = " + streamDbId, null);
            // Only the first matching row is used, and its object_identifier text is parsed into a
            // Uri.
            return cursor.moveToNext() ? Uri.parse(cursor.getString(0)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri getConversationUri(SQLiteDatabase database, Long conversationDbId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT object_identifier FROM conversations WHERE database_identifier = " + conversationDbId, null);
            return cursor.moveToNext() ? Uri.parse(cursor.getString(0)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri getMessageUriByEvent(SQLiteDatabase database, Long eventDbId) {
        Cursor cursor = null;
        try {
            // Does the same lookup as getMessageUri but is keyed by the event's database id,
            // returning the first message that refers to that event.
            cursor = database.rawQuery("SELECT object_identifier FROM messages WHERE event_database_identifier = " + eventDbId, null);
            if (cursor.moveToNext()) {
                return Uri.parse(cursor.getString(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri getMessageUri(SQLiteDatabase database, Long messageDbId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT object_identifier FROM messages WHERE database_identifier = " + messageDbId, null);
            if (cursor.moveToNext()) {
                return Uri.parse(cursor.getString(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Uri> getConversationUris(SQLiteDatabase database) {
        List<Uri> conversationUris = new LinkedList<>();
        Cursor cursor = null;
        try {
            // Rows come back in ascending database id, and each object_identifier becomes a Uri.
            cursor = database.rawQuery("SELECT object_identifier FROM conversations ORDER BY conversations.database_identifier", null);
            while (cursor.moveToNext()) {
                conversationUris.add(Uri.parse(cursor.getString(0)));
            }
            return conversationUris;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Uri> getMessageUris(SQLiteDatabase database, Long conversationDbId) {
        List<Uri> messageUris = new LinkedList<>();
        Cursor cursor = null;
        try {
            // message_index IS NULL evaluates to 0 or 1, so indexed messages come first in index
            // order, then unindexed ones by database id. For example, indexes 2, null, 0 are
            // listed as 0, 2, null.
            cursor = database.rawQuery(new StringBuilder("SELECT object_identifier FROM messages WHERE messages.conversation_database_identifier = ").append(conversationDbId).append(" ORDER BY message_index IS NULL, message_index, database_identifier").toString(), null);
            while (cursor.moveToNext()) {
                messageUris.add(Uri.parse(cursor.getString(0)));
            }
            return messageUris;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Uri> getVisibleMessageUris(SQLiteDatabase database, Long conversationDbId) {
        List<Uri> messageUris = new LinkedList<>();
        Cursor cursor = null;
        try {
            // The LEFT OUTER JOIN keeps messages that have no event row, and deleted messages are
            // left out. Messages with an event_database_identifier sort first, by the event's
            // preceding_seq, client_seq and creator_id. Those without one follow, and the message
            // database id breaks any remaining tie.
            cursor = database.rawQuery(new StringBuilder("SELECT object_identifier FROM messages LEFT OUTER JOIN events ON events.database_identifier = messages.event_database_identifier WHERE messages.deleted_at IS NULL AND messages.conversation_database_identifier = ").append(conversationDbId).append(" ORDER BY event_database_identifier IS NULL, events.preceding_seq, events.client_seq, events.creator_id, messages.database_identifier").toString(), null);
            while (cursor.moveToNext()) {
                messageUris.add(Uri.parse(cursor.getString(0)));
            }
            return messageUris;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Integer getMaxMessageIndex(SQLiteDatabase database, Long conversationDbId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT MAX(message_index) FROM messages WHERE conversation_database_identifier = " + conversationDbId, null);
            if (cursor.moveToNext()) {
                // MAX over no rows still yields one row holding NULL, so a conversation without
                // indexed messages gives -1. With indexes 0 to 4 the result is 4.
                if (cursor.isNull(0)) {
                    return -1;
                }
                return Integer.valueOf(cursor.getInt(0));
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Uri> getConversationUrisByParticipants(SQLiteDatabase database, List<String> userIds) {
        List<String> stringUsers = new LinkedList<>();
        for (String userId : userIds) {
            // sqlEscapeString already wraps the value in quotes
            stringUsers.add(DatabaseUtils.sqlEscapeString(userId));
        }
        // N is the number of ids passed in, duplicates included.
        int requiredParticipantCount = stringUsers.size();
        Cursor cursor = null;
        List<Uri> conversationUris = new LinkedList<>();
        try {
            // The subquery keeps conversations that contain N distinct ids from the list, and the
            // outer grouping then requires exactly N participant rows in total, so extra members
            // exclude a conversation. For users a and b, a conversation of a, b and c passes the
            // subquery but has 3 rows, so only a conversation of exactly a and b is returned.
            // Repeated ids in the list push N beyond any distinct count, so nothing matches.
            String string = new StringBuilder("SELECT conversations.object_identifier").append(" FROM conversations").append(" LEFT JOIN conversation_participants ON conversation_participants.conversation_database_identifier = conversations.database_identifier").append(" WHERE conversations.database_identifier IN (SELECT conversations.database_identifier FROM conversations JOIN conversation_participants ON conversation_participants.conversation_database_identifier = conversations.database_identifier WHERE conversation_participants.member_id IN (").append(TextUtils.join(", ", stringUsers)).append(") GROUP BY conversation_participants.conversation_database_identifier HAVING count(DISTINCT conversation_participants.member_id) = CAST(? AS INTEGER))").append("GROUP BY conversation_participants.conversation_database_identifier ").append("HAVING count(conversation_participants.member_id) = ").append(requiredParticipantCount).append(" ORDER BY conversations.database_identifier").toString();
            // N appears twice: it is bound as the ? inside the subquery and concatenated into the
            // outer HAVING clause.
            cursor = database.rawQuery(string, new String[]{String.valueOf(requiredParticipantCount)});
            while (cursor.moveToNext()) {
                conversationUris.add(Uri.parse(cursor.getString(0)));
            }
            return conversationUris;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Long getMessageDbId(SQLiteDatabase database, Long eventId) {
        Cursor cursor = null;
        try {
            // Maps an event database id to the database id of its message row, or null when no
            // message refers to that event.
            cursor = database.rawQuery("SELECT database_identifier FROM messages WHERE event_database_identifier = " + eventId, null);
            if (cursor.moveToNext()) {
                return Long.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

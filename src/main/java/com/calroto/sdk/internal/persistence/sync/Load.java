/*
 * Reads the sync and messaging tables from SQLite and turns their rows into model objects. Each
 * public lookup pairs a query from Cursors with a converter from CursorToModel, and runs them
 * through readOperation, which closes the cursor even when conversion throws. Converters call back
 * into Load to fill nested data: streams get their member ids, events their content parts and
 * transient metadata, conversations their participants, and messages their conversation, parts,
 * recipient statuses and metadata. Most single-row lookups return null when nothing matches and
 * throw IllegalArgumentException when more than one row does. Every nested read uses the caller's
 * SQLiteDatabase while the outer cursor is still open.
 */
package com.calroto.sdk.internal.persistence.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.KeyedValueImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.messaging.models.MessageRecipientImpl;
import com.calroto.sdk.internal.syncrecon.SyncableChange;
import com.calroto.sdk.messaging.Message;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.thrift.sync.EventType;
import com.calroto.transport.util.UUIDUtils;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static-only facade; every read method takes the database handle from the caller, and the class
 * keeps no state of its own.
 */
public class Load {
    /**
     * Runs a read in two steps: open a cursor with getCursor, then build models from it with
     * getModels, passing the same db so converters can issue nested queries. The finally block
     * closes the cursor whether getModels returns or throws, so exceptions such as the
     * duplicate-row IllegalArgumentException still reach the caller without leaking the cursor. If
     * getCursor itself throws, c is still null and nothing is closed.
     */
    private static <T> T readOperation(SQLiteDatabase db, ReadCallback<T> callback) {
        // Starts as null so the finally block can tell whether getCursor returned a cursor at all.
        Cursor c = null;
        // Stays null only if getModels returns null; an exception skips the return entirely.
        T result = null;
        try {
            c = callback.getCursor(db);
            result = callback.getModels(db, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Loads every row of streams in database_identifier order; each stream also triggers one extra
     * query for its member ids.
     */
    public static List<Stream> streams(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Stream>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.streams(db);
            }

            @Override
            public List<Stream> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streams(db, c);
            }
        });
    }

    /**
     * Streams whose linked conversation row has deleted_at set, converted with the same stream
     * converter as the other stream lists.
     */
    public static List<Stream> deletedStreams(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Stream>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.deletedStreams(db);
            }

            @Override
            public List<Stream> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streams(db, c);
            }
        });
    }

    /**
     * Streams whose stream_id column is still NULL.
     */
    public static List<Stream> unpostedStreams(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Stream>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.unpostedStreams(db);
            }

            @Override
            public List<Stream> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streams(db, c);
            }
        });
    }

    /**
     * Streams with no conversation row pointing at them through stream_database_identifier.
     */
    public static List<Stream> unprocessedStreams(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Stream>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.unprocessedStreams(db);
            }

            @Override
            public List<Stream> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streams(db, c);
            }
        });
    }

    /**
     * Looks up one stream by its UUID. Returns null when no row matches and throws
     * IllegalArgumentException when two or more rows share that stream_id, so callers must handle
     * a null result.
     */
    public static Stream stream(final SQLiteDatabase db, final UUID streamId) {
        List<Stream> streams = readOperation(db, new ReadCallback<List<Stream>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.stream(db, streamId);
            }

            @Override
            public List<Stream> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streams(db, c);
            }
        });
        // No match is reported as null, not as an exception.
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        // Two or more matches are treated as a broken uniqueness rule and reported by throwing.
        if (streams.size() != 1) {
            throw new IllegalArgumentException("More than one stream found with that ID!");
        }
        return streams.get(0);
    }

    /**
     * Same contract as the UUID overload, keyed by the local database_identifier instead: null on
     * no match, IllegalArgumentException on several.
     */
    public static Stream stream(final SQLiteDatabase db, final Long streamDatabaseId) {
        List<Stream> streams = readOperation(db, new ReadCallback<List<Stream>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.stream(db, streamDatabaseId);
            }

            @Override
            public List<Stream> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streams(db, c);
            }
        });
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        if (streams.size() != 1) {
            throw new IllegalArgumentException("More than one stream found with that ID!");
        }
        return streams.get(0);
    }

    /**
     * Member id strings for one stream in SQLite row id order; a row whose member_id is NULL
     * contributes a null entry, so the list can hold nulls.
     */
    public static List<String> streamMembers(final SQLiteDatabase db, final Long streamDbId) {
        return readOperation(db, new ReadCallback<List<String>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.streamMembers(db, streamDbId);
            }

            @Override
            public List<String> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.streamMembers(c);
            }
        });
    }

    /**
     * Events whose seq is still NULL, each joined to its stream so the converter can fill the
     * stream UUID, in database_identifier order.
     */
    public static List<Event> unpostedEvents(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Event>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.unpostedEvents(db);
            }

            @Override
            public List<Event> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.events(db, c);
            }
        });
    }

    /**
     * Events that have a seq and also have a row in unprocessed_events, ordered by stream_id, type
     * and seq.
     */
    public static List<Event> unprocessedEvents(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Event>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.unprocessedEvents(db);
            }

            @Override
            public List<Event> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.events(db, c);
            }
        });
    }

    /**
     * Events that have a seq and no row in unprocessed_events, ordered by stream_id, seq,
     * client_seq and creator_id.
     */
    public static List<Event> postedAndProcessedEvents(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<Event>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.postedAndProcessedEvents(db);
            }

            @Override
            public List<Event> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.events(db, c);
            }
        });
    }

    /**
     * Finds the event with a given server seq in the stream with the given UUID. Unlike the stream
     * and conversation lookups, the uniqueness check runs inside getModels, so the exception is
     * thrown while the cursor is open and readOperation's finally still closes it.
     */
    public static Event event(final SQLiteDatabase db, final UUID streamId, final int serverSeq) {
        return readOperation(db, new ReadCallback<Event>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.event(db, streamId, serverSeq);
            }

            @Override
            public Event getModels(SQLiteDatabase db, Cursor c) {
                List<Event> events = CursorToModel.events(db, c);
                // An empty result becomes null, which readOperation passes straight back.
                if (events == null || events.isEmpty()) {
                    return null;
                }
                if (events.size() != 1) {
                    throw new IllegalArgumentException("More than one event found with that stream and serverSeq!");
                }
                return events.get(0);
            }
        });
    }

    /**
     * Same contract as the stream-and-seq overload, keyed by the event's database_identifier.
     */
    public static Event event(final SQLiteDatabase db, final Long eventDbId) {
        return readOperation(db, new ReadCallback<Event>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.event(db, eventDbId);
            }

            @Override
            public Event getModels(SQLiteDatabase db, Cursor c) {
                List<Event> events = CursorToModel.events(db, c);
                if (events == null || events.isEmpty()) {
                    return null;
                }
                if (events.size() != 1) {
                    throw new IllegalArgumentException("More than one event found with that database ID!");
                }
                return events.get(0);
            }
        });
    }

    /**
     * Rows of syncable_changes in change_identifier order, one SyncableChange per row.
     */
    public static List<SyncableChange> syncableChanges(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<SyncableChange>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.syncableChanges(db);
            }

            @Override
            public List<SyncableChange> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.syncableChanges(c);
            }
        });
    }

    /**
     * Every conversation in database_identifier order, including ones with no stream; each brings
     * one more query for its participants.
     */
    public static List<ConversationImpl> conversations(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<ConversationImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversations(db);
            }

            @Override
            public List<ConversationImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.conversations(db, c);
            }
        });
    }

    /**
     * One conversation by its database_identifier: null when missing, IllegalArgumentException
     * when several rows match.
     */
    public static ConversationImpl conversation(final SQLiteDatabase db, final Long conversationId) {
        List<ConversationImpl> conversations = readOperation(db, new ReadCallback<List<ConversationImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversation(db, conversationId);
            }

            @Override
            public List<ConversationImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.conversations(db, c);
            }
        });
        if (conversations == null || conversations.isEmpty()) {
            return null;
        }
        if (conversations.size() != 1) {
            throw new IllegalArgumentException("More than one conversation found with that ID!");
        }
        return conversations.get(0);
    }

    /**
     * One conversation by its object identifier Uri; the Uri's string form is bound as a query
     * argument.
     */
    public static ConversationImpl conversation(final SQLiteDatabase db, final Uri conversationObjectId) {
        List<ConversationImpl> conversations = readOperation(db, new ReadCallback<List<ConversationImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversation(db, conversationObjectId);
            }

            @Override
            public List<ConversationImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.conversations(db, c);
            }
        });
        if (conversations == null || conversations.isEmpty()) {
            return null;
        }
        if (conversations.size() != 1) {
            throw new IllegalArgumentException("More than one conversation found with that ID!");
        }
        return conversations.get(0);
    }

    /**
     * One conversation by its stream's UUID; a conversation with no linked stream cannot match
     * because this query inner-joins streams.
     */
    public static ConversationImpl conversation(final SQLiteDatabase db, final UUID streamId) {
        List<ConversationImpl> conversations = readOperation(db, new ReadCallback<List<ConversationImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversation(db, streamId);
            }

            @Override
            public List<ConversationImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.conversations(db, c);
            }
        });
        if (conversations == null || conversations.isEmpty()) {
            return null;
        }
        if (conversations.size() != 1) {
            throw new IllegalArgumentException("More than one conversation found with that ID!");
        }
        return conversations.get(0);
    }

    /**
     * Participants of one conversation ordered by seq, then by database_identifier to break ties;
     * no nested queries are run per row.
     */
    public static List<ConversationParticipantImpl> conversationParticipants(final SQLiteDatabase db, final Long conversationId) {
        return readOperation(db, new ReadCallback<List<ConversationParticipantImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversationParticipants(db, conversationId);
            }

            @Override
            public List<ConversationParticipantImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.conversationParticipants(c);
            }
        });
    }

    /**
     * One participant by database_identifier, with the same null-or-throw contract as the other
     * single-row lookups.
     */
    public static ConversationParticipantImpl conversationParticipant(final SQLiteDatabase db, final Long conversationParticipantId) {
        List<ConversationParticipantImpl> conversationParticipants = readOperation(db, new ReadCallback<List<ConversationParticipantImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversationParticipant(db, conversationParticipantId);
            }

            @Override
            public List<ConversationParticipantImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.conversationParticipants(c);
            }
        });

        if (conversationParticipants == null || conversationParticipants.isEmpty()) {
            return null;
        }
        if (conversationParticipants.size() != 1) {
            throw new IllegalArgumentException("More than one stream found with that ID!");
        }
        return conversationParticipants.get(0);
    }

    /**
     * Messages of one conversation, with indexed messages first in message_index order and
     * unindexed ones after them, ties broken by database_identifier.
     */
    public static List<MessageImpl> conversationMessages(final SQLiteDatabase db, final Long conversationId) {
        // The id is concatenated into the SQL text; a null would become the word null, and an
        // equality test against NULL matches no row, so without this check the caller would
        // silently get an empty list instead of an error.
        if (conversationId == null) {
            throw new IllegalArgumentException("Null conversationId provided!");
        }
        return readOperation(db, new ReadCallback<List<MessageImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.conversationMessages(db, conversationId);
            }

            @Override
            public List<MessageImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messages(db, c);
            }
        });
    }

    /**
     * All messages, grouped by conversation and within each conversation ordered like
     * conversationMessages.
     */
    public static List<MessageImpl> allMessages(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<MessageImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.allMessages(db);
            }

            @Override
            public List<MessageImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messages(db, c);
            }
        });
    }

    /**
     * One message by its object identifier Uri, bound as a query argument; null when missing,
     * IllegalArgumentException when several rows match.
     */
    public static MessageImpl message(final SQLiteDatabase db, final Uri messageObjectId) {
        List<MessageImpl> messages = readOperation(db, new ReadCallback<List<MessageImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.message(db, messageObjectId);
            }

            @Override
            public List<MessageImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messages(db, c);
            }
        });
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        if (messages.size() != 1) {
            throw new IllegalArgumentException("More than one message found with that ID!");
        }
        return messages.get(0);
    }

    /**
     * One message by database_identifier, same null-or-throw contract.
     */
    public static MessageImpl message(final SQLiteDatabase db, final Long messageId) {
        List<MessageImpl> messages = readOperation(db, new ReadCallback<List<MessageImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.message(db, messageId);
            }

            @Override
            public List<MessageImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messages(db, c);
            }
        });
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        if (messages.size() != 1) {
            throw new IllegalArgumentException("More than one message found with that ID!");
        }
        return messages.get(0);
    }

    /**
     * The message with a given seq in the conversation linked to the stream with this UUID, found
     * through a three-table join.
     */
    public static MessageImpl message(final SQLiteDatabase db, final UUID streamId, final Integer seq) {
        List<MessageImpl> messages = readOperation(db, new ReadCallback<List<MessageImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.message(db, streamId, seq);
            }

            @Override
            public List<MessageImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messages(db, c);
            }
        });
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        if (messages.size() != 1) {
            throw new IllegalArgumentException("More than one message found with that ID!");
        }
        return messages.get(0);
    }

    /**
     * Parts of one message in database_identifier order; nothing nested is loaded per part.
     */
    public static List<MessagePartImpl> messageMessageParts(final SQLiteDatabase db, final Long messageId) {
        return readOperation(db, new ReadCallback<List<MessagePartImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.messageMessageParts(db, messageId);
            }

            @Override
            public List<MessagePartImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messageParts(c);
            }
        });
    }

    /**
     * Every row of message_parts in database_identifier order.
     */
    public static List<MessagePartImpl> allMessageParts(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<List<MessagePartImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.allMessageParts(db);
            }

            @Override
            public List<MessagePartImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.messageParts(c);
            }
        });
    }

    /**
     * Counts rows in event_content_parts by opening a cursor over the whole table and reading its
     * row count; the Integer from the callback is unboxed to int on return.
     */
    public static int countAllContentParts(final SQLiteDatabase db) {
        return readOperation(db, new ReadCallback<Integer>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.allContentParts(db);
            }

            @Override
            public Integer getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.count(c);
            }
        });
    }

    /**
     * One recipient-status row by its database_identifier. The converter builds a map keyed by
     * user id, so if several rows came back only one value per user would survive, and this method
     * returns whichever value the map's iterator yields first, with no duplicate check.
     */
    public static MessageRecipientImpl recipientStatus(final SQLiteDatabase db, final Long recipientDbId) {
        return readOperation(db, new ReadCallback<MessageRecipientImpl>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.recipientStatus(db, recipientDbId);
            }

            @Override
            public MessageRecipientImpl getModels(SQLiteDatabase db, Cursor c) {
                Map<String, MessageRecipientImpl> statuses = CursorToModel.recipientStatuses(c);
                // An empty map means no row matched and becomes null.
                return statuses.isEmpty() ? null : statuses.values().iterator().next();
            }
        });
    }

    /**
     * The message that owns a given recipient-status row. Takes the first converted message
     * without checking for more, and returns null when the status row or its message is missing.
     */
    public static MessageImpl messageForRecipientStatus(final SQLiteDatabase db, final Long recipientDbId) {
        return readOperation(db, new ReadCallback<MessageImpl>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.messageForRecipientStatus(db, recipientDbId);
            }

            @Override
            public MessageImpl getModels(SQLiteDatabase db, Cursor c) {
                List<MessageImpl> messages = CursorToModel.messages(db, c);
                return messages.isEmpty() ? null : messages.get(0);
            }
        });
    }

    /**
     * Recipient statuses of one message keyed by user id, used while building each MessageImpl.
     * Rows arrive by status descending and later rows overwrite earlier ones for the same key:
     * rows for user u with status 3 then 1 are put in that order, so the map keeps status 1.
     */
    private static Map<String, MessageRecipientImpl> messageRecipientStatus(final SQLiteDatabase db, final Long messageDbId) {
        return readOperation(db, new ReadCallback<Map<String, MessageRecipientImpl>>() {
            @Override
            public Cursor getCursor(SQLiteDatabase db) {
                return Cursors.recipientStatuses(db, messageDbId);
            }

            @Override
            public Map<String, MessageRecipientImpl> getModels(SQLiteDatabase db, Cursor c) {
                return CursorToModel.recipientStatuses(c);
            }
        });
    }

    /**
     * Adds every keyed_values row that belongs to this message as a KeyedValueImpl. The object
     * type and message id are bound as arguments, and columns are read by position, so the SELECT
     * order key_type, key, value must match getInt(0), getString(1) and getBlob(2).
     */
    private static void loadMessageMetadata(SQLiteDatabase db, MessageImpl message) {
        Cursor c = db.rawQuery("SELECT key_type, key, value FROM keyed_values WHERE object_type = ? AND object_database_identifier = ?",
                new String[]{KeyedValueImpl.ObjectType.MESSAGE.getValue(), String.valueOf(message.getDatabaseId())});
        // The try starts after rawQuery returns, so the finally only closes a cursor that exists.
        try {
            while (c.moveToNext()) {
                // The object type and owner id come from the method arguments, not from the row,
                // because the query only selected the key columns.
                KeyedValueImpl value = new KeyedValueImpl();
                value.setObjectType(KeyedValueImpl.ObjectType.MESSAGE);
                value.setObjectDatabaseId(message.getDatabaseId());
                value.setKeyType(KeyedValueImpl.KeyType.fromValue(c.getInt(0)));
                value.setKey(c.getString(1));
                value.setValue(c.getBlob(2));
                message.addMetadata(value);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Copies each event_transient_metadata row of this event into the event's transient metadata
     * map, key to blob wrapped in a ByteBuffer. Columns are read by position in SELECT order.
     */
    private static void loadEventTransientMetadata(SQLiteDatabase db, Event event) {
        Cursor c = db.rawQuery("SELECT key, value FROM event_transient_metadata WHERE event_database_identifier = ?",
                new String[]{String.valueOf(event.getDatabaseId())});
        try {
            while (c.moveToNext()) {
                event.putToTransient_metadata(c.getString(0), ByteBuffer.wrap(c.getBlob(1)));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Converters from an open cursor to model objects. Each one walks rows with moveToNext from
     * the cursor's starting position, looks columns up by name, and sets a field only when the
     * column exists in the result and is not NULL, so absent or NULL columns leave the model's
     * default value. Converters that take a db run further queries per row through Load.
     */
    public static class CursorToModel {
        /**
         * The value getColumnIndex returns when the result has no column of that name.
         */
        private static final int INVALID_INDEX = -1;

        /**
         * Row count of the cursor's result; the rows themselves are not read.
         */
        static int count(Cursor c) {
            return c.getCount();
        }

        /**
         * Builds one Stream per row with its id, UUID bytes and seq, then loads that stream's
         * member ids with a separate query keyed by the database id read just before.
         */
        static List<Stream> streams(SQLiteDatabase db, Cursor c) {
            List<Stream> streams = new LinkedList<Stream>();
            while (c.moveToNext()) {
                Stream stream = new Stream();

                // Integer is compared with the int constant by unboxing, so this is a numeric
                // test, not a reference test.
                Integer columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    stream.setDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("stream_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    stream.setStream_id(c.getBlob(columnIndex));
                }

                columnIndex = c.getColumnIndex("seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    stream.setSeq(c.getInt(columnIndex));
                }

                // Load stream membership
                List<String> members = Load.streamMembers(db, stream.getDatabaseId());
                // With no members, member_ids is left unset rather than set to an empty set;
                // otherwise the LinkedHashSet keeps row id order and collapses repeated ids into
                // one.
                if (!members.isEmpty()) {
                    stream.setMember_ids(new LinkedHashSet<String>(members));
                }

                streams.add(stream);
            }
            return streams;
        }

        /**
         * One entry per row in cursor order; a missing or NULL member_id still adds a null, so the
         * list length equals the row count.
         */
        static List<String> streamMembers(Cursor c) {
            List<String> memberIds = new LinkedList<String>();
            while (c.moveToNext()) {
                String memberId = null;
                Integer columnIndex = c.getColumnIndex("member_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    memberId = c.getString(columnIndex);
                }
                memberIds.add(memberId);
            }
            return memberIds;
        }

        /**
         * Builds one Event per row from every known column, then runs two more queries for its
         * content parts and transient metadata. Both are keyed by the event's database id, so
         * database_identifier has to be read before them.
         */
        static List<Event> events(SQLiteDatabase db, Cursor c) {
            List<Event> events = new LinkedList<Event>();
            while (c.moveToNext()) {
                Event event = new Event();

                Integer columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("type");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // Thrift's generated findByValue returns null for a number with no matching
                    // EventType, so an unknown stored type leaves the event with a null type
                    // instead of failing.
                    event.setType(EventType.findByValue(c.getInt(columnIndex)));
                }

                columnIndex = c.getColumnIndex("creator_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setCreator_id(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setSeq(c.getInt(columnIndex));
                }

                columnIndex = c.getColumnIndex("timestamp");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setTimestamp(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("preceding_seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setPreceding_seq(c.getInt(columnIndex));
                }

                columnIndex = c.getColumnIndex("client_seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setClient_seq(c.getInt(columnIndex));
                }

                columnIndex = c.getColumnIndex("subtype");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // The stored integer is narrowed to a byte, keeping only the low 8 bits: 300
                    // becomes 44, and 200 becomes -56.
                    event.setSubtype((byte) c.getInt(columnIndex));
                }

                columnIndex = c.getColumnIndex("external_content_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setExternal_content_id(c.getBlob(columnIndex));
                }

                columnIndex = c.getColumnIndex("member_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setMember_id(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("target_seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setTarget_seq(c.getInt(columnIndex));
                }

                columnIndex = c.getColumnIndex("stream_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // The stream UUID comes from the streams table via the event queries' join; a
                    // plain events row without that column leaves it unset.
                    event.setStreamId(UUIDUtils.fromBytes(c.getBlob(columnIndex)));
                }

                columnIndex = c.getColumnIndex("stream_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setStreamDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("version");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    event.setVersion(c.getInt(columnIndex));
                }

                // Load event content parts
                Helper.loadEventContentParts(db, event);
                // Runs after the content parts load, and like it issues its own query for this
                // event while the outer cursor stays open.
                loadEventTransientMetadata(db, event);

                events.add(event);
            }
            return events;
        }

        /**
         * Builds one ConversationImpl per row. The constructor needs the object identifier and
         * database id, so those two are read first and the remaining columns are set on the built
         * object; participants are then loaded with a separate query.
         */
        static List<ConversationImpl> conversations(SQLiteDatabase db, Cursor c) {
            List<ConversationImpl> conversations = new LinkedList<ConversationImpl>();
            while (c.moveToNext()) {
                Long databaseId = null;
                Integer columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    databaseId = c.getLong(columnIndex);
                }

                Uri id = null;
                columnIndex = c.getColumnIndex("object_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // The stored text is parsed back into a Uri; a NULL column leaves id null and
                    // it is still passed to the constructor.
                    id = Uri.parse(c.getString(columnIndex));
                }

                ConversationImpl conversation = new ConversationImpl(id, databaseId, false);

                columnIndex = c.getColumnIndex("deleted_at");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // The stored number is taken as milliseconds since the epoch, the unit
                    // Date(long) expects.
                    conversation.setDeletedAt(new Date(c.getLong(columnIndex)));
                }

                columnIndex = c.getColumnIndex("stream_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversation.setStreamDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("stream_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversation.setStreamId(UUIDUtils.fromBytes(c.getBlob(columnIndex)));
                }

                // Load conversation participants
                List<ConversationParticipantImpl> participantImpls = Load.conversationParticipants(db, conversation.getDatabaseId());
                // Participants are added through the model's update method, and clearChanges runs
                // right after, so anything that call records is cleared along with the field
                // setters above.
                conversation.updateAddParticipantImpls(participantImpls);
                conversation.clearChanges();


                conversations.add(conversation);
            }
            return conversations;
        }

        /**
         * Builds one ConversationParticipantImpl per row from id, conversation id, stream member
         * id, member id, timestamps and seq; no nested queries.
         */
        static List<ConversationParticipantImpl> conversationParticipants(Cursor c) {
            List<ConversationParticipantImpl> conversationParticipants = new LinkedList<ConversationParticipantImpl>();
            while (c.moveToNext()) {
                ConversationParticipantImpl conversationParticipant = new ConversationParticipantImpl();

                Integer columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversationParticipant.setDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("conversation_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversationParticipant.setConversationDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("stream_member_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversationParticipant.setStreamMemberDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("member_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversationParticipant.setMemberId(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("created_at");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // created_at and deleted_at are both read as epoch milliseconds into Date
                    // objects.
                    conversationParticipant.setCreatedAt(new Date(c.getLong(columnIndex)));
                }

                columnIndex = c.getColumnIndex("deleted_at");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversationParticipant.setDeletedAt(new Date(c.getLong(columnIndex)));
                }

                columnIndex = c.getColumnIndex("seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    conversationParticipant.setSeq(c.getInt(columnIndex));
                }

                conversationParticipants.add(conversationParticipant);
            }
            return conversationParticipants;
        }

        /**
         * Builds one SyncableChange per row. change_identifier becomes its own database id, while
         * row_identifier becomes the id of the changed row in the table named by table_name.
         */
        static List<SyncableChange> syncableChanges(Cursor c) {
            List<SyncableChange> syncableChanges = new LinkedList<SyncableChange>();
            while (c.moveToNext()) {
                SyncableChange syncableChange = new SyncableChange();

                Integer columnIndex = c.getColumnIndex("change_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    syncableChange.setDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("table_name");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    syncableChange.setTableName(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("row_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    syncableChange.setTableDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("change_type");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // The stored integer is mapped through ChangeType.fromValue; what happens with
                    // an unknown number depends on that method.
                    syncableChange.setChangeType(SyncableChange.ChangeType.fromValue(c.getInt(columnIndex)));
                }

                syncableChanges.add(syncableChange);
            }
            return syncableChanges;
        }

        /**
         * Builds one MessageImpl per row, then fills in its conversation, parts, recipient
         * statuses and metadata with further queries, and finally clears recorded changes. Each
         * message therefore costs several queries, including a full conversation load with
         * participants.
         */
        static List<MessageImpl> messages(SQLiteDatabase db, Cursor c) {
            List<MessageImpl> messages = new LinkedList<MessageImpl>();
            while (c.moveToNext()) {
                Long databaseId = null;
                Integer columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    databaseId = c.getLong(columnIndex);
                }

                Uri id = null;
                columnIndex = c.getColumnIndex("object_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    id = Uri.parse(c.getString(columnIndex));
                }

                boolean isDraft = false;
                columnIndex = c.getColumnIndex("is_draft");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // Any nonzero stored value counts as a draft; a missing or NULL column leaves
                    // isDraft false.
                    isDraft = c.getInt(columnIndex) != 0;
                }

                // Id, database id and draft flag go through the constructor, so they have to be
                // read before the message exists.
                MessageImpl message = new MessageImpl(id, databaseId, false, isDraft);

                columnIndex = c.getColumnIndex("deleted_at");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setDeletedAt(new Date(c.getLong(columnIndex)));
                }

                columnIndex = c.getColumnIndex("sent_at");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setSentAt(new Date(c.getLong(columnIndex)));
                }

                columnIndex = c.getColumnIndex("received_at");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setReceivedAt(new Date(c.getLong(columnIndex)));
                }

                columnIndex = c.getColumnIndex("user_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setSentByUserId(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setSeq(c.getInt(columnIndex));
                }

                columnIndex = c.getColumnIndex("message_index");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setMessageIndex(c.getInt(columnIndex));
                } else {
                    // A missing or NULL index becomes Integer.MAX_VALUE, placing unindexed
                    // messages after every indexed one, the same spot the queries' message_index
                    // IS NULL ordering gives them.
                    message.setMessageIndex(Integer.MAX_VALUE);
                }

                columnIndex = c.getColumnIndex("conversation_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // Loads the whole conversation, participants included, through the database-id
                    // overload, so a duplicate conversation id throws from here and a missing one
                    // sets a null conversation.
                    message.setConversation(Load.conversation(db, Long.valueOf(c.getLong(columnIndex))));
                }

                columnIndex = c.getColumnIndex("event_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    message.setEventDatabaseId(c.getLong(columnIndex));
                }

                // Load message parts
                message.setMessageParts(Load.messageMessageParts(db, message.getDatabaseId()));

                // Load message recipient statuses
                message.setRecipientStatuses(Load.messageRecipientStatus(db, message.getDatabaseId()));

                // Load message metadata
                loadMessageMetadata(db, message);

                // Runs after every setter and nested load, so a freshly read message carries none
                // of the changes recorded while it was being filled in.
                message.clearChanges();
                messages.add(message);
            }
            return messages;
        }

        /**
         * Builds one MessagePartImpl per row from id, owning message id, MIME type, inline content
         * blob and url; no nested queries.
         */
        static List<MessagePartImpl> messageParts(Cursor c) {
            List<MessagePartImpl> messageParts = new LinkedList<MessagePartImpl>();
            while (c.moveToNext()) {
                MessagePartImpl messagePart = new MessagePartImpl();

                Integer columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    messagePart.setDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("message_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    messagePart.setMessageDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("mime_type");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    messagePart.setMimeType(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("content");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    messagePart.setData(c.getBlob(columnIndex));
                }

                columnIndex = c.getColumnIndex("url");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    messagePart.setUrl(c.getString(columnIndex));
                }

                messageParts.add(messagePart);
            }
            return messageParts;
        }

        /**
         * Builds a map from user id to MessageRecipientImpl. A HashMap keeps no order, and a later
         * row with the same user id replaces the earlier one; a row with NULL user_id is stored
         * under the null key.
         */
        static Map<String, MessageRecipientImpl> recipientStatuses(Cursor c) {
            Map<String, MessageRecipientImpl> states = new HashMap<String, MessageRecipientImpl>();
            while (c.moveToNext()) {
                MessageRecipientImpl recipient = new MessageRecipientImpl();

                Integer columnIndex = c.getColumnIndex("user_id");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    recipient.setUserId(c.getString(columnIndex));
                }

                columnIndex = c.getColumnIndex("database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    recipient.setDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("message_database_identifier");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    recipient.setMessageDatabaseId(c.getLong(columnIndex));
                }

                columnIndex = c.getColumnIndex("status");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    // The stored number is used as an ordinal into
                    // Message.RecipientStatus.values(), so stored values must stay in step with
                    // the enum's declaration order: 0 maps to the first constant, 1 to the second.
                    recipient.setRecipientStatus(Message.RecipientStatus.values()[c.getInt(columnIndex)]);
                }

                columnIndex = c.getColumnIndex("seq");
                if (columnIndex != INVALID_INDEX && !c.isNull(columnIndex)) {
                    recipient.setSeq(c.getInt(columnIndex));
                }

                // The key is read back from the recipient, so a row with no user_id ends up under
                // null.
                states.put(recipient.getUserId(), recipient);
            }
            return states;
        }
    }

    /**
     * Builds the SQL for each lookup and returns the open cursor; closing it is left to the
     * caller, which in this class is readOperation or the metadata loaders. Most queries
     * concatenate the id into the SQL text, while the Uri lookups bind their value as an argument.
     */
    public static class Cursors {
        static Cursor streams(SQLiteDatabase db) {
            String query = "SELECT * FROM streams ORDER BY database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor deletedStreams(SQLiteDatabase db) {
            // The join keeps all streams, but the WHERE tests a conversations column, so only
            // streams with a matching conversation whose deleted_at is set remain.
            String query = "SELECT streams.* FROM streams"
                    + " LEFT JOIN conversations"
                    + " ON (streams.database_identifier = conversations.stream_database_identifier)"
                    + " WHERE conversations.deleted_at IS NOT NULL"
                    + " ORDER BY streams.database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor unpostedStreams(SQLiteDatabase db) {
            String query = "SELECT streams.* FROM streams"
                    + " WHERE stream_id IS NULL"
                    + " ORDER BY streams.database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor unprocessedStreams(SQLiteDatabase db) {
            // LEFT JOIN plus a test for NULL on the joined key keeps exactly the streams no
            // conversation points at.
            String query = "SELECT streams.* FROM streams"
                    + " LEFT JOIN conversations"
                    + " ON (streams.database_identifier = conversations.stream_database_identifier)"
                    + " WHERE conversations.stream_database_identifier IS NULL"
                    + " ORDER BY streams.database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor stream(SQLiteDatabase db, UUID streamId) {
            String query = "SELECT * FROM streams"
                    + " WHERE stream_id"
                    + " = " + Util.uuidToHex(streamId);
            return db.rawQuery(query, null);
        }

        static Cursor stream(SQLiteDatabase db, Long streamDatabaseId) {
            String query = "SELECT * FROM streams"
                    + " WHERE database_identifier"
                    + " = " + streamDatabaseId;
            return db.rawQuery(query, null);
        }

        static Cursor streamMembers(SQLiteDatabase db, Long streamDbId) {
            String query = "SELECT * FROM stream_members"
                    + " WHERE stream_database_identifier"
                    + " = " + streamDbId
                    + " ORDER BY " + "_ROWID_";
            return db.rawQuery(query, null);
        }

        static Cursor unpostedEvents(SQLiteDatabase db) {
            // The comma join with the WHERE equality is an inner join, so an event whose stream
            // row is missing is not returned.
            String query = "SELECT events.*, streams.stream_id"
                    + " FROM events, streams"
                    + " WHERE events.stream_database_identifier = streams.database_identifier"
                    + " AND events.seq IS NULL"
                    + " ORDER BY events.database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor unprocessedEvents(SQLiteDatabase db) {
            // The inner query keeps events that have a seq and adds their stream UUID; the left
            // join with a NOT NULL test then keeps only events that have an unprocessed_events
            // row. An event listed twice in unprocessed_events would come back twice.
            String query = "SELECT e.* FROM ("
                    + "SELECT events.*, streams.stream_id"
                    + " FROM events, streams"
                    + " WHERE events.stream_database_identifier = streams.database_identifier"
                    + " AND events.seq IS NOT NULL"
                    + " ORDER BY events.database_identifier"
                    + ") AS e"
                    + " LEFT JOIN unprocessed_events"
                    + " ON (e.database_identifier = unprocessed_events.event_database_identifier)"
                    + " WHERE unprocessed_events.event_database_identifier IS NOT NULL"
                    + " ORDER BY e.stream_id, e.type, e.seq";
            return db.rawQuery(query, null);
        }

        static Cursor postedAndProcessedEvents(SQLiteDatabase db) {
            // Same inner query as unprocessedEvents, but the IS NULL test keeps events with no
            // unprocessed_events row; the extra seq check repeats the inner filter.
            String query = "SELECT e.* FROM ("
                    + "SELECT events.*, streams.stream_id"
                    + " FROM events, streams"
                    + " WHERE events.stream_database_identifier = streams.database_identifier"
                    + " AND events.seq IS NOT NULL"
                    + " ORDER BY events.database_identifier"
                    + ") AS e"
                    + " LEFT JOIN unprocessed_events"
                    + " ON (e.database_identifier = unprocessed_events.event_database_identifier)"
                    + " WHERE unprocessed_events.event_database_identifier IS NULL"
                    + " AND seq IS NOT NULL"
                    + " ORDER BY e.stream_id, e.seq, e.client_seq, e.creator_id";
            return db.rawQuery(query, null);
        }

        static Cursor event(SQLiteDatabase db, Long eventDbId) {
            String query = "SELECT events.*, streams.stream_id"
                    + " FROM events, streams"
                    + " WHERE events.stream_database_identifier = streams.database_identifier"
                    + " AND events.database_identifier = " + eventDbId.toString();
            return db.rawQuery(query, null);
        }

        static Cursor event(SQLiteDatabase db, UUID streamId, int serverSeq) {
            String query = "SELECT events.*, streams.stream_id"
                    + " FROM events, streams"
                    + " WHERE events.stream_database_identifier = streams.database_identifier"
                    + " AND streams.stream_id"
                    + " = " + Util.uuidToHex(streamId)
                    + " AND events.seq = " + serverSeq;
            return db.rawQuery(query, null);
        }

        static Cursor syncableChanges(SQLiteDatabase db) {
            String query = "SELECT * FROM syncable_changes ORDER BY change_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor conversations(SQLiteDatabase db) {
            // LEFT OUTER JOIN keeps conversations that have no stream yet; their stream_id column
            // is NULL and the converter leaves the stream UUID unset.
            String query = "SELECT conversations.*, streams.stream_id"
                    + " FROM conversations"
                    + " LEFT OUTER JOIN streams ON streams.database_identifier"
                    + " = conversations.stream_database_identifier"
                    + " ORDER BY conversations.database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor conversation(SQLiteDatabase db, Long conversationId) {
            String query = "SELECT conversations.*, streams.stream_id"
                    + " FROM conversations"
                    + " LEFT OUTER JOIN streams"
                    + " ON streams.database_identifier"
                    + " = conversations.stream_database_identifier"
                    + " WHERE conversations.database_identifier"
                    + " = " + conversationId;
            return db.rawQuery(query, null);
        }

        static Cursor conversation(SQLiteDatabase db, Uri conversationObjectId) {
            String query = "SELECT conversations.*, streams.stream_id"
                    + " FROM conversations"
                    + " LEFT OUTER JOIN streams"
                    + " ON streams.database_identifier"
                    + " = conversations.stream_database_identifier"
                    + " WHERE conversations.object_identifier = ?";
            // Bound as an argument, so the Uri's text is matched exactly without being parsed as
            // SQL.
            return db.rawQuery(query, new String[]{conversationObjectId.toString()});
        }

        static Cursor conversation(SQLiteDatabase db, UUID streamId) {
            // Comma join with equality, so only conversations that are linked to a stream row can
            // match.
            String query = "SELECT conversations.*, streams.stream_id"
                    + " FROM conversations, streams"
                    + " WHERE streams.database_identifier"
                    + " = conversations.stream_database_identifier"
                    + " AND streams.stream_id"
                    + " = " + Util.uuidToHex(streamId);
            return db.rawQuery(query, null);
        }

        static Cursor conversationParticipants(SQLiteDatabase db, Long conversationId) {
            String query = "SELECT * FROM conversation_participants"
                    + " WHERE conversation_database_identifier"
                    + " = " + conversationId
                    + " ORDER BY seq, database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor conversationParticipant(SQLiteDatabase db, Long conversationParticipantId) {
            String query = "SELECT * FROM conversation_participants"
                    + " WHERE database_identifier"
                    + " = " + conversationParticipantId;
            return db.rawQuery(query, null);
        }

        static Cursor conversationMessages(SQLiteDatabase db, Long conversationId) {
            String query = "SELECT * FROM messages"
                    + " WHERE messages.conversation_database_identifier"
                    + " = " + conversationId + " "
                    + "ORDER BY message_index IS NULL, message_index"
                    + ", database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor message(SQLiteDatabase db, Long messageDbId) {
            String query = "SELECT * FROM messages"
                    + " WHERE database_identifier"
                    + " = " + messageDbId;
            return db.rawQuery(query, null);
        }

        static Cursor message(SQLiteDatabase db, Uri messageObjectId) {
            String query = "SELECT * FROM messages"
                    + " WHERE object_identifier = ? ORDER BY database_identifier";
            return db.rawQuery(query, new String[]{messageObjectId.toString()});
        }

        static Cursor message(SQLiteDatabase db, UUID streamId, Integer seq) {
            // Finds a message by walking messages to conversations to streams, matching the seq
            // and the stream UUID.
            String query = "SELECT messages.* FROM messages, "
                    + "conversations, "
                    + "streams"
                    + " WHERE messages.seq = " + seq + " AND "
                    + "messages.conversation_database_identifier"
                    + " = conversations.database_identifier AND "
                    + "conversations.stream_database_identifier"
                    + " = streams.database_identifier AND "
                    + "streams.stream_id"
                    + " = " + Util.uuidToHex(streamId);
            return db.rawQuery(query, null);
        }

        static Cursor allMessages(SQLiteDatabase db) {
            // Sorts by conversation first, then uses the same NULL-last index ordering as
            // conversationMessages within each conversation.
            String query = "SELECT * FROM messages"
                    + " ORDER BY conversation_database_identifier, message_index IS NULL"
                    + ", message_index, database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor messageMessageParts(SQLiteDatabase db, Long messageId) {
            String query = "SELECT * FROM message_parts"
                    + " WHERE message_database_identifier"
                    + " = " + messageId
                    + " ORDER BY database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor allMessageParts(SQLiteDatabase db) {
            String query = "SELECT * FROM message_parts"
                    + " ORDER BY database_identifier";
            return db.rawQuery(query, null);
        }

        static Cursor allContentParts(SQLiteDatabase db) {
            // Selects whole rows only so countAllContentParts can read the cursor's row count.
            return db.rawQuery("SELECT * FROM event_content_parts", null);
        }

        static Cursor recipientStatus(SQLiteDatabase db, Long recipientDbId) {
            String query = "SELECT * FROM message_recipient_status"
                    + " WHERE database_identifier"
                    + " = " + recipientDbId;
            return db.rawQuery(query, null);
        }

        static Cursor messageForRecipientStatus(SQLiteDatabase db, Long recipientDbId) {
            // Inner join, so no row comes back when the status row or the message it points at is
            // missing.
            String query = "SELECT messages.* FROM message_recipient_status "
                    + "JOIN messages "
                    + "ON message_recipient_status.message_database_identifier"
                    + " = messages.database_identifier "
                    + "WHERE message_recipient_status.database_identifier"
                    + " = " + recipientDbId;
            return db.rawQuery(query, null);
        }

        static Cursor recipientStatuses(SQLiteDatabase db, Long messageDbId) {
            String query = "SELECT * FROM message_recipient_status"
                    + " WHERE message_database_identifier"
                    + " = " + messageDbId
                    + " ORDER BY status DESC";
            return db.rawQuery(query, null);
        }
    }

    /**
     * Contract readOperation drives: getCursor opens the query, then getModels converts that same
     * cursor. getModels also gets the db so converters can run nested reads, and readOperation
     * owns closing the cursor.
     */
    interface ReadCallback<T> {
        Cursor getCursor(SQLiteDatabase db);

        T getModels(SQLiteDatabase db, Cursor c);
    }
}

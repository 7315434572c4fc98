/*
 * Turns in-memory streams, events, conversations and messages into rows of their tables through
 * four public entry points, each looping over its input and writing one object at a time. Each
 * written object, and each child row it owns, gets its row id stored back on it, and later writes
 * depend on those ids: events need their stream's id, messages their conversation's id, and child
 * rows their parent's id. Streams and conversations therefore have to be written before the events
 * and messages that point at them. Updates are cut down by changed to the columns of attributes
 * recorded as changed, and the shared insert helper throws rather than returning a failed id.
 */
package com.calroto.sdk.internal.persistence.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calroto.sdk.internal.messaging.Change;
import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.KeyedValueImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.messaging.models.MessageRecipientImpl;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.util.UUIDUtils;

import org.apache.thrift.TBaseHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes streams, events, conversations and messages: a new row for an object without a database
 * id, else an update of its row; the object gets its row's id.
 */
public class Persist {

    /**
     * Stores a date as its epoch milliseconds from getTime, and a null date as SQL NULL rather
     * than leaving the column out, so an update can clear a stored value.
     */
    private static void putDate(ContentValues values, String column, Date date) {
        if (date == null) {
            values.putNull(column);
        } else {
            values.put(column, date.getTime());
        }
    }

    private static long insert(SQLiteDatabase db, String table, ContentValues values) {
        // A new local stream has no values yet: its seq column is written as null
        long id = db.insert(table, "seq", values);
        // SQLite's -1 failure result becomes an IllegalArgumentException, so callers never store
        // -1 as an object's database id.
        if (id == -1) throw new IllegalArgumentException("Could not insert into " + table);
        return id;
    }

    private static void update(SQLiteDatabase db, String table, ContentValues values, Long databaseId) {
        // An empty set means nothing changed, which is what changed returns when the object
        // recorded no matching changes; the update is skipped instead of issuing a statement with
        // no columns.
        if (values.size() == 0) return;
        // The row is matched on database_identifier; databaseId must be non-null here, because its
        // toString supplies the argument.
        db.update(table, values, "database_identifier = ?", new String[]{databaseId.toString()});
    }

    /**
     * An object's row is updated in the columns of the attributes changed since its last commit:
     * another cache's copy of it may hold newer values in the others.
     */
    private static ContentValues changed(Changeable changeable, ContentValues values, String... attributeColumns) {
        // attributeColumns is read as pairs of attribute name then column name, so it must have an
        // even length; for ("deletedAt", "deleted_at"), a change named deletedAt selects the
        // column deleted_at.
        Set<String> columns = new HashSet<String>();
        for (Change change : changeable.getChanges()) {
            for (int i = 0; i < attributeColumns.length; i += 2) {
                if (attributeColumns[i].equals(change.getAttributeName())) columns.add(attributeColumns[i + 1]);
            }
        }
        // Copies all values, then drops each column no change selected: with values for
        // object_identifier, stream_database_identifier and deleted_at and only a deletedAt
        // change, the result holds just deleted_at. No changes gives an empty set.
        ContentValues changed = new ContentValues(values);
        for (String column : values.keySet()) {
            if (!columns.contains(column)) changed.remove(column);
        }
        return changed;
    }

    /**
     * Inserts events and their content parts; an event whose stream already holds its sequence is
     * skipped.
     */
    public static void events(SQLiteDatabase db, List<Event> events) {
        for (Event event : events) {
            // An event that already carries its stream's row id uses it; otherwise the id is
            // looked up through Helper by stream id. A stream with no row fails the whole call
            // with IllegalArgumentException, and the earlier events of the list stay written.
            Long streamDbId = event.getStreamDatabaseId() != null ? event.getStreamDatabaseId() : Helper.streamDatabaseId(db, event.getStreamId());
            if (streamDbId == null) throw new IllegalArgumentException("No stream for event: " + event.getStreamId());
            event.setStreamDatabaseId(streamDbId);
            // Only an event with a server sequence can be found as a duplicate; an event without
            // seq is always inserted.
            if (event.isSetSeq() && Helper.eventExists(db, streamDbId, event.getSeq())) continue;

            // Optional thrift fields are put only when set, so an unset field leaves its column
            // out of the insert rather than writing a zero.
            ContentValues values = new ContentValues();
            values.put("stream_database_identifier", streamDbId);
            values.put("type", event.getType().getValue());
            if (event.isSetSubtype()) values.put("subtype", event.getSubtype());
            values.put("creator_id", event.getCreator_id());
            if (event.isSetSeq()) values.put("seq", event.getSeq());
            if (event.isSetTimestamp()) values.put("timestamp", event.getTimestamp());
            if (event.isSetPreceding_seq()) values.put("preceding_seq", event.getPreceding_seq());
            if (event.isSetClient_seq()) values.put("client_seq", event.getClient_seq());
            if (event.isSetExternal_content_id()) values.put("external_content_id", event.getExternal_content_id());
            values.put("member_id", event.getMember_id());
            if (event.isSetTarget_seq()) values.put("target_seq", event.getTarget_seq());
            if (event.isSetVersion()) values.put("version", event.getVersion());
            // The new row id is stored on the event before its parts are written, because each
            // part row refers to it.
            event.setDatabaseId(insert(db, "events", values));

            if (event.isSetContent_types()) {
                List<byte[]> parts = event.getInlineContentPartBytes();
                // Each content type becomes one part row whose event_content_part_id is its
                // position, 0, 1, 2 and so on. When inline bytes exist, parts.get(i) supplies the
                // value, so that list must be at least as long as the type list.
                for (int i = 0; i < event.getContent_types().size(); i++) {
                    ContentValues part = new ContentValues();
                    part.put("event_database_identifier", event.getDatabaseId());
                    part.put("event_content_part_id", i);
                    part.put("type", event.getContent_types().get(i));
                    if (parts != null) part.put("value", parts.get(i));
                    insert(db, "event_content_parts", part);
                }
            }
            if (event.isSetTransient_metadata()) {
                for (Map.Entry<String, ByteBuffer> entry : event.getTransient_metadata().entrySet()) {
                    ContentValues metadata = new ContentValues();
                    metadata.put("event_database_identifier", event.getDatabaseId());
                    metadata.put("key", entry.getKey());
                    // The buffer is converted to a byte array, the form ContentValues stores as a
                    // blob.
                    metadata.put("value", TBaseHelper.byteBufferToByteArray(entry.getValue()));
                    insert(db, "event_transient_metadata", metadata);
                }
            }
        }
    }

    /**
     * Inserts or updates streams, found by database id or stream id, and adds their members.
     */
    public static void streams(SQLiteDatabase db, Iterable<Stream> streams) {
        for (Stream stream : streams) {
            Long databaseId = stream.getDatabaseId();
            // A stream without a database id but with a stream id is matched to an existing row
            // through Helper, so persisting the same server stream twice updates one row rather
            // than adding another.
            if (databaseId == null && stream.isSetStream_id()) databaseId = Helper.streamDatabaseId(db, stream.getStreamId());

            ContentValues values = new ContentValues();
            if (stream.isSetStream_id()) values.put("stream_id", stream.getStream_id());
            if (stream.isSetSeq()) values.put("seq", stream.getSeq());
            // When no row was found, insert adds one even if values is empty; an existing row is
            // updated only when some field is set.
            if (databaseId == null) {
                databaseId = insert(db, "streams", values);
            } else if (values.size() > 0) {
                update(db, "streams", values, databaseId);
            }
            // The row id is stored back even when it came from the lookup, so later events on this
            // stream can skip the lookup.
            stream.setDatabaseId(databaseId);

            // Members are passed to Helper on every call, whether the stream was inserted or
            // updated.
            if (stream.getMember_ids() != null) {
                for (String memberId : stream.getMember_ids()) {
                    Helper.addStreamMember(db, stream, memberId);
                }
            }
        }
    }

    /**
     * Inserts or updates conversations and their participants.
     */
    public static void conversations(SQLiteDatabase db, Iterable<Conversation> conversations) {
        for (Conversation c : conversations) {
            ConversationImpl conversation = (ConversationImpl) c;
            ContentValues values = new ContentValues();
            values.put("object_identifier", conversation.getId().toString());
            values.put("stream_database_identifier", conversation.getStreamDatabaseId());
            putDate(values, "deleted_at", conversation.getDeletedAt());
            // A new conversation row gets all columns; an existing one gets only those that
            // changed picks out from its recorded attribute changes.
            if (conversation.getDatabaseId() == null) {
                conversation.setDatabaseId(insert(db, "conversations", values));
            } else {
                update(db, "conversations", changed(conversation, values, "id", "object_identifier",
                        "streamDbId", "stream_database_identifier", "deletedAt", "deleted_at"), conversation.getDatabaseId());
            }

            for (ConversationParticipantImpl participant : conversation.getParticipantImpls()) {
                // Every participant gets the conversation's row id, including the ones then
                // skipped, which matters after a first insert gives the conversation its id.
                participant.setConversationDatabaseId(conversation.getDatabaseId());
                // A participant is inserted at most once here: it is skipped when it already has a
                // row id, or when Helper finds a row for its member id in this conversation.
                if (participant.getDatabaseId() != null) continue;
                if (Helper.conversationParticipantExists(db, conversation.getDatabaseId(), participant.getMemberId())) continue;
                ContentValues p = new ContentValues();
                p.put("conversation_database_identifier", conversation.getDatabaseId());
                p.put("stream_member_database_identifier", participant.getStreamMemberDatabaseId());
                p.put("member_id", participant.getMemberId());
                putDate(p, "created_at", participant.getCreatedAt());
                putDate(p, "deleted_at", participant.getDeletedAt());
                p.put("seq", participant.getSeq());
                participant.setDatabaseId(insert(db, "conversation_participants", p));
            }
            // Runs last in the loop, so a thrown insert error leaves the conversation unmarked.
            conversation.setPersisted();
        }
    }

    /**
     * Inserts or updates messages, inserts their new parts, and writes each new recipient status
     * in place of the user's old one.
     */
    public static void messages(SQLiteDatabase db, Iterable<Message> messages) throws IOException {
        for (Message m : messages) {
            MessageImpl message = (MessageImpl) m;
            ContentValues values = new ContentValues();
            values.put("object_identifier", message.getId().toString());
            // The message's conversation must be a ConversationImpl, and the conversation row id
            // comes from that object, so the conversation has to be persisted first.
            values.put("conversation_database_identifier", ((ConversationImpl) message.getConversation()).getDatabaseId());
            values.put("event_database_identifier", message.getEventDatabaseId());
            values.put("user_id", message.getSentByUserId());
            values.put("seq", message.getSeq());
            Integer index = message.getIndex();
            // Integer.MAX_VALUE is stored as NULL, like a missing index: index 3 is written as 3,
            // and index MAX_VALUE is written as NULL.
            if (index == null || index.equals(Integer.MAX_VALUE)) {
                values.putNull("message_index");
            } else {
                values.put("message_index", index);
            }
            // The draft flag is written as the integer 1 or 0.
            values.put("is_draft", message.isDraft() ? 1 : 0);
            putDate(values, "deleted_at", message.getDeletedAt());
            putDate(values, "sent_at", message.getSentAt());
            putDate(values, "received_at", message.getReceivedAt());
            if (message.getDatabaseId() == null) {
                message.setDatabaseId(insert(db, "messages", values));
            } else {
                // user_id, sent_at and received_at are not in the attribute pairs, so an update
                // never writes them; only changes to id, seq, messageIndex, eventDbId, isDraft and
                // deletedAt reach the row.
                update(db, "messages", changed(message, values, "id", "object_identifier", "seq", "seq",
                        "messageIndex", "message_index", "eventDbId", "event_database_identifier",
                        "isDraft", "is_draft", "deletedAt", "deleted_at"), message.getDatabaseId());
            }

            if (message.getMessageParts() != null) {
                for (Object p : message.getMessageParts()) {
                    MessagePartImpl part = (MessagePartImpl) p;
                    // Parts are written once: a part that already has a row id is skipped and is
                    // never updated here.
                    if (part.getDatabaseId() != null) continue;
                    ContentValues partValues = new ContentValues();
                    partValues.put("message_database_identifier", message.getDatabaseId());
                    partValues.put("mime_type", part.getMimeType());
                    partValues.put("content", part.getData());
                    partValues.put("url", part.getUrl());
                    part.setMessageDatabaseId(message.getDatabaseId());
                    part.setDatabaseId(insert(db, "message_parts", partValues));
                }
            }

            for (MessageRecipientImpl recipient : message.getRecipientImpls().values()) {
                if (recipient.getDatabaseId() != null) continue;
                // The old status row for this message and user is deleted before the new one is
                // inserted, so this path leaves one status row per message and user.
                db.delete("message_recipient_status", "message_database_identifier = ? AND user_id = ?",
                        new String[]{message.getDatabaseId().toString(), recipient.getUserId()});
                ContentValues status = new ContentValues();
                status.put("message_database_identifier", message.getDatabaseId());
                status.put("user_id", recipient.getUserId());
                // The status is stored as its enum ordinal, so reordering that enum changes the
                // meaning of stored rows.
                status.put("status", recipient.getRecipientStatus().ordinal());
                status.put("seq", recipient.getSeq());
                recipient.setMessageDatabaseId(message.getDatabaseId());
                recipient.setDatabaseId(insert(db, "message_recipient_status", status));
            }

            // Metadata is written on every call, whether or not it changed; CONFLICT_REPLACE makes
            // a row that clashes with an existing one under a table constraint replace it instead
            // of failing.
            for (KeyedValueImpl value : message.getMetadata()) {
                ContentValues metadata = new ContentValues();
                metadata.put("object_type", KeyedValueImpl.ObjectType.MESSAGE.getValue());
                metadata.put("object_database_identifier", message.getDatabaseId());
                metadata.put("key_type", value.getKeyType().getValue());
                metadata.put("key", value.getKey());
                metadata.put("value", value.getValue());
                db.insertWithOnConflict("keyed_values", null, metadata, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Marked persisted only after all of the message's rows are written.
            message.setPersisted();
        }
    }

    public static class Values {
        /**
         * Builds the row for one stream member; the stream needs a database id already, or the
         * stream column is null.
         */
        public static ContentValues streamMember(Stream stream, String memberId) {
            ContentValues values = new ContentValues();
            values.put("stream_database_identifier", stream.getDatabaseId());
            values.put("member_id", memberId);
            return values;
        }
    }
}

/*
 * Stores the SDK's events, streams, conversations, participants, messages and message parts in one
 * SQLite database run by an SQLiteOpenHelper. The schema is applied or migrated by manageSchema
 * from onConfigure, which runs when the helper opens the database, so the first call to open, wake
 * or any data method brings the schema up to date before anything else. Each data method wraps a
 * single Load, Persist or Helper call, or one short SQL statement, in a callback and passes it to
 * writeOperation or readOperation. Those run the callback inside its own transaction and commit
 * only if it returns normally. Writes are serialized through mWriteLock, while reads never take
 * it.
 */
package com.calroto.sdk.internal.persistence;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.messaging.models.MessageRecipientImpl;
import com.calroto.sdk.internal.persistence.sync.Helper;
import com.calroto.sdk.internal.persistence.sync.Load;
import com.calroto.sdk.internal.persistence.sync.Persist;
import com.calroto.sdk.internal.syncrecon.SyncableChange;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sqlite.SQLiteMigrationManager;
import com.calroto.sqlite.datasource.ResourceDataSource;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * SyncPersistence is the abstraction between the SDK and local persistence.
 */
public class SyncPersistence extends SQLiteOpenHelper implements ChangeablePersistence, EventPersistence {

    /**
     * Taken only by writeOperation, so write callbacks issued through this object run one at a
     * time. readOperation and the transaction returned by beginTransaction do not take it.
     */
    private final Object mWriteLock = new Object();

    /**
     * @param concurrent whether reads may run alongside a write (write-ahead logging)
     */
    public SyncPersistence(Context context, String name, boolean concurrent) {
        // The version stays 1 and both onCreate and onUpgrade are empty. Every schema change comes
        // from manageSchema, run in onConfigure, rather than from the helper's version mechanism.
        super(context, name, null, 1);
        // Runs in the constructor, before anything has opened the database, so the write-ahead
        // logging setting is in place when the database is first opened.
        setWriteAheadLoggingEnabled(concurrent);
    }

    /**
     * Opens the database, creating or migrating its schema.
     */
    public void open() {
        // Called only for its side effect. The first getWritableDatabase opens the file and
        // triggers onConfigure, and with it the schema setup. The returned handle is not kept.
        getWritableDatabase();
    }

    /**
     * Reopens the database if it was closed.
     */
    public void wake() {
        // Behaves the same as open: if the database is already open, the helper hands back the
        // existing handle and no schema work runs.
        getWritableDatabase();
    }

    /**
     * Starts a transaction on the database; end it with {@link #endTransaction(SQLiteDatabase)}.
     */
    public SQLiteDatabase beginTransaction() {
        // The caller owns this transaction. It does not take mWriteLock, and nothing here marks it
        // successful.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The caller must call setTransactionSuccessful on this handle before endTransaction.
        // Otherwise ending the transaction rolls its changes back.
        return db;
    }

    public void endTransaction(SQLiteDatabase db) {
        // Ends the transaction on the given handle: it commits if the caller marked it successful,
        // and rolls back otherwise.
        db.endTransaction();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        manageSchema(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void dropSchema() {
        // Drops everything Helper.dropSchema removes. A later createSchema runs manageSchema again
        // to rebuild the tables on the same open handle.
        Helper.dropSchema(getWritableDatabase());
    }

    public void createSchema() {
        manageSchema(getWritableDatabase());
    }


    // Schema finagling
    public void manageSchema(SQLiteDatabase db) {
        // A new manager is built on every call, reading the base schema from schema/schema.sql and
        // migration scripts from the migrations resource folder.
        SQLiteMigrationManager manager = new SQLiteMigrationManager();
        manager.addDataSource(new ResourceDataSource("schema/schema.sql", "migrations"));
        try {
            // Foreign key checks are off while the schema is applied, so tables can be created or
            // migrated in any order. They are switched back on afterwards.
            db.execSQL("PRAGMA foreign_keys=OFF");
            manager.manageSchema(db, SQLiteMigrationManager.BootstrapAction.APPLY_SCHEMA);
            // This line is skipped if applying the schema throws, and the exception then leaves
            // manageSchema with foreign keys still off on that handle.
            db.execSQL("PRAGMA foreign_keys=ON");
        } catch (IOException e) {
            // The IOException from reading the schema resources is rethrown unchecked, so it can
            // pass through onConfigure and getWritableDatabase, which declare no checked
            // exceptions.
            throw new IllegalStateException("Unable to migrate database schema", e);
        }
    }

    /**
     * Close the database to free resources.
     */
    public void close() {
        // Gets the database first, which opens it and runs manageSchema if it was not open, and
        // then closes that handle.
        getWritableDatabase().close();
    }

    /**
     * Holds mWriteLock for the whole transaction. It begins the transaction, runs the callback,
     * and marks success only after the callback returns. The finally block then commits, or rolls
     * back if the callback threw.
     */
    private <T> T writeOperation(WriteCallback<T> callback) {
        synchronized (mWriteLock) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // A null handle is reported before any transaction starts. db stays null, so the
                // finally block has nothing to end.
                if (db == null) throw new IllegalStateException("Could not open database");
                db.beginTransaction();
                T value = callback.write(db);
                // If the callback throws, this line is skipped and endTransaction rolls back every
                // change the callback made, e.g. a partly persisted batch.
                db.setTransactionSuccessful();
                return value;
            } finally {
                // endTransaction runs before the method actually returns, so the value reaches the
                // caller only after the commit or rollback.
                if (db != null) db.endTransaction();
            }
        }
    }

    /**
     * Has the same shape as writeOperation but takes no lock. Every query the callback makes runs
     * inside one transaction on the writable handle.
     */
    private <T> T readOperation(ReadCallback<T> callback) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            if (db == null) throw new IllegalStateException("Could not open database");
            db.beginTransaction();
            T value = callback.read(db);
            // Read callbacks are expected to change nothing. Marking success only decides whether
            // any change one of them did make is kept.
            db.setTransactionSuccessful();
            return value;
        } finally {
            if (db != null) db.endTransaction();
        }
    }


    // EventPersistence
    @Override public void persistEvents(final List<Event> events) { writeOperation(new WriteCallback<Void>() { public Void write(SQLiteDatabase db) { Persist.events(db, events);                                                                return null; }});}
    /**
     * For events, the getters go through readOperation, while persistEvents above and the setters
     * below go through writeOperation. Each call is therefore a separate transaction.
     */
    @Override public List<Event> getUnpostedEvents() {              return readOperation(new ReadCallback<List<Event>>() {  public List<Event> read(SQLiteDatabase db) {  return Load.unpostedEvents(db);  }}); }
    @Override public List<Event> getUnprocessedEvents() {           return readOperation(new ReadCallback<List<Event>>() {  public List<Event> read(SQLiteDatabase db) {  return Load.unprocessedEvents(db);  }}); }
    public List<Event> getPostedAndProcessedEvents() {              return readOperation(new ReadCallback<List<Event>>() {  public List<Event> read(SQLiteDatabase db) {  return Load.postedAndProcessedEvents(db);  }}); }
    @Override public Set<Integer> getExistingStreamEventSeqs(final UUID streamId) { return readOperation(new ReadCallback<Set<Integer>>() { public Set<Integer> read(SQLiteDatabase db) {     return Helper.getExistingStreamEventSeqs(db, streamId);  }});}
    /**
     * serverSeq is unboxed inside the callback, so a null sequence throws NullPointerException
     * inside the read transaction.
     */
    @Override public Event getEvent(final UUID streamId, final Integer serverSeq) { return readOperation(new ReadCallback<Event>() {       public Event read(SQLiteDatabase db) {              return                                        Load.event(db, streamId, serverSeq.intValue());                                               }});}
    @Override public Event getEvent(final Long databaseId) {                        return readOperation(new ReadCallback<Event>() {       public Event read(SQLiteDatabase db) {              return                                        Load.event(db, databaseId);                                                                   }});}
    /**
     * Records the server sequence against the event's local database id in one write transaction.
     */
    @Override public void setEventPosted(final Long databaseId, final Integer serverSequence) { writeOperation(new WriteCallback<Void>() { public Void write(SQLiteDatabase db) { Helper.setEventPosted(db, databaseId, serverSequence);                                             return null; }});}
    @Override public void setEventProcessed(final Long databaseId) {                writeOperation(new WriteCallback<Void>() { public Void write(SQLiteDatabase db) { Helper.setEventProcessed(db, databaseId);                                                                 return null; }});}

    // ChangeablePersistence
    @Override public Stream getStream(final UUID uuid) {                     return readOperation(new ReadCallback<Stream>() {                    public Stream read(SQLiteDatabase db) { return Load.stream(db, uuid);                                           }});}
    /**
     * Overloads the UUID lookup above. This one finds the stream by its local database id.
     */
    @Override public Stream getStream(final Long id) {                       return readOperation(new ReadCallback<Stream>() {                    public Stream read(SQLiteDatabase db) { return Load.stream(db, id);                                             }});}
    @Override public List<Stream> getAllStreams() {                          return readOperation(new ReadCallback<List<Stream>>() {              public List<Stream> read(SQLiteDatabase db) { return Load.streams(db);                                          }});}
    @Override public List<Stream> getDeletedStreams() {                      return readOperation(new ReadCallback<List<Stream>>() {              public List<Stream> read(SQLiteDatabase db) { return Load.deletedStreams(db);                                   }});}
    @Override public List<Stream> getUnpostedStreams() {                     return readOperation(new ReadCallback<List<Stream>>() {              public List<Stream> read(SQLiteDatabase db) { return Load.unpostedStreams(db);                                  }});}
    @Override public List<Stream> getUnprocessedStreams() {                  return readOperation(new ReadCallback<List<Stream>>() {              public List<Stream> read(SQLiteDatabase db) { return Load.unprocessedStreams(db);                               }});}
    /**
     * All streams in the iterable are persisted in a single transaction, so a failure partway
     * through leaves none of them stored.
     */
    @Override public void persistStreams(final Iterable<Stream> streams) {   writeOperation(new WriteCallback<Void>() {                          public Void write(SQLiteDatabase db) {         Persist.streams(db, streams);   return null;                      }});}
    /**
     * Returns whatever Long Helper.addStreamMember produces, once the write has been committed.
     */
    @Override public Long addStreamMember(final Stream stream, final String memberId) { return writeOperation(new WriteCallback<Long>() {         public Long write(SQLiteDatabase db) { return    Helper.addStreamMember(db, stream, memberId);                   }});}
    @Override public void removeStreamMember(final Stream stream, final String memberId) { writeOperation(new WriteCallback<Void>() {             public Void write(SQLiteDatabase db) {               Helper.deleteStreamMember(db, stream, memberId);   return null;}});}
    @Override public Integer getServerSequence(final UUID streamId) {          return readOperation(new ReadCallback<Integer>() {        public Integer read(SQLiteDatabase db) {  return          Helper.getServerSequence(db, streamId);          }});}
    /**
     * The sequence getters take the stream's database id here but a UUID above.
     * resetClientSequence, below, takes a UUID.
     */
    public Integer getServerSequence(final Long streamDbId) {                  return readOperation(new ReadCallback<Integer>() {        public Integer read(SQLiteDatabase db) {  return          Helper.getServerSequence(db, streamDbId);        }});}
    public Integer getClientSequence(final Long streamDatabaseId) {            return readOperation(new ReadCallback<Integer>() {        public Integer read(SQLiteDatabase db) {  return          Helper.getClientSequenceByStreamId(db, streamDatabaseId);        }});}
    /**
     * Running as a write keeps the read and the increment inside one transaction under mWriteLock,
     * so callers going through this object are serialized.
     */
    @Override public Integer getAndIncrementClientSequenceByStreamId(final Long streamDatabaseId) { return writeOperation(new WriteCallback<Integer>() {       public Integer write(SQLiteDatabase db) {  return          Helper.getAndIncrementClientSequenceByStreamId(db, streamDatabaseId);}});}
    /**
     * Resets the stream's client sequence to 0, looking the stream up by UUID rather than by
     * database id.
     */
    @Override public void resetClientSequence(final UUID streamId) {            writeOperation(new WriteCallback<Void>() {               public Void write(SQLiteDatabase db) {                  Helper.setClientSequence(db, streamId, Integer.valueOf(0));               return null;}});}
    @Override public List<SyncableChange> getSyncableChanges() {                 return readOperation(new ReadCallback<List<SyncableChange>>() {         public List<SyncableChange> read(SQLiteDatabase db) { return  Load.syncableChanges(db);}});}
    /**
     * Syncable changes are loaded together but deleted one per call, each in its own write
     * transaction.
     */
    @Override public void deleteSyncableChange(final SyncableChange syncableChange) { writeOperation(new WriteCallback<Void>() {              public Void write(SQLiteDatabase db) {         Helper.deleteSyncableChange(db, syncableChange);return null;}});}
    /**
     * Persists all the given conversations in one transaction, so they are committed or rolled
     * back together.
     */
    @Override public void persistConversations(final Iterable<Conversation> conversations) { writeOperation(new WriteCallback<Void>() {     public Void write(SQLiteDatabase db) {           Persist.conversations(db, conversations);              return null;}});}
    public List<ConversationImpl> getAllConversations() {  return readOperation(new ReadCallback<List<ConversationImpl>>() {           public List<ConversationImpl> read(SQLiteDatabase db) {  return Load.conversations(db);}});}
    @Override public List<Uri> getConversationUrisWithParticipants(final List<String> userIds) { return readOperation(new ReadCallback<List<Uri>>() {  public List<Uri> read(SQLiteDatabase db) { return Helper.getConversationUrisWithParticipants(db, userIds);}});}
    @Override public List<Uri> getAllConversationUris() {              return readOperation(new ReadCallback<List<Uri>>() {         public List<Uri> read(SQLiteDatabase db) {      return        Helper.getConversationUris(db);}});}
    /**
     * getConversation has three overloads, all read-only: by object Uri here, by database id and
     * by stream UUID below.
     */
    @Override public ConversationImpl getConversation(final Uri conversationObjectId) { return readOperation(new ReadCallback<ConversationImpl>() {public ConversationImpl read(SQLiteDatabase db) {      return        Load.conversation(db, conversationObjectId);}});}
    public ConversationImpl getConversation(final Long conversationDatabaseId) { return readOperation(new ReadCallback<ConversationImpl>() {public ConversationImpl read(SQLiteDatabase db) {      return        Load.conversation(db, conversationDatabaseId);}});}
    @Override public ConversationImpl getConversation(final UUID streamId) {return readOperation(new ReadCallback<ConversationImpl>() {   public ConversationImpl read(SQLiteDatabase db) {      return        Load.conversation(db, streamId);}});}
    /**
     * Resolves a conversation's object Uri from the stream's database id. The next method resolves
     * it from the conversation's own database id.
     */
    @Override public Uri getConversationObjectIdByStream(final Long streamDbId) {                 return readOperation(new ReadCallback<Uri>() {                              public Uri read(SQLiteDatabase db) {  return        Helper.getConversationObjectIdByStream(db, streamDbId);  }});}
    @Override public Uri getConversationObjectId(final Long conversationDbId) {                 return readOperation(new ReadCallback<Uri>() {                              public Uri read(SQLiteDatabase db) {  return        Helper.getConversationObjectId(db, conversationDbId);  }});}
    /**
     * The same pairing for messages: the object Uri comes either from the event's database id or
     * from the message's own database id.
     */
    @Override public Uri getMessageObjectIdByEvent(final Long eventDbId) {                        return readOperation(new ReadCallback<Uri>() {                              public Uri read(SQLiteDatabase db) {  return        Helper.getMessageObjectIdByEvent(db, eventDbId);  }});}
    @Override public Uri getMessageObjectId(final Long messageDbId) {                             return readOperation(new ReadCallback<Uri>() {                              public Uri read(SQLiteDatabase db) {  return        Helper.getMessageObjectId(db, messageDbId);  }});}
    public List<ConversationParticipantImpl> getConversationParticipants(final Conversation conversation) { return readOperation(new ReadCallback<List<ConversationParticipantImpl>>() {
        public List<ConversationParticipantImpl> read(SQLiteDatabase db) {
            // The Conversation is cast to ConversationImpl to read its database id. Any other
            // implementation throws ClassCastException inside the read transaction.
            return Load.conversationParticipants(db, ((ConversationImpl) conversation).getDatabaseId()); }
    }); }
    @Override public ConversationParticipantImpl getConversationParticipant(final Long conversationParticipantId) { return readOperation(new ReadCallback<ConversationParticipantImpl>() {            public ConversationParticipantImpl read(SQLiteDatabase db) {   return        Load.conversationParticipant(db, conversationParticipantId);  }});}
    /**
     * Writes the conversation's deleted-at value through Helper. The message variant below does
     * the same for one message.
     */
    @Override public void updateConversationDeletedAt(final Conversation conversation) {         writeOperation(new WriteCallback<Void>() {                                 public Void write(SQLiteDatabase db) {         Helper.updateConversationDeletedAt(db, conversation);                            return null; }});}
    @Override public void updateMessageDeletedAt(final Message message) {         writeOperation(new WriteCallback<Void>() {                                 public Void write(SQLiteDatabase db) {         Helper.updateMessageDeletedAt(db, message);                            return null; }});}
    /**
     * Marks the member's participant row in the given conversation as deleted, passing the event
     * database id and sequence along with it.
     */
    @Override public void markConversationParticipantDeleted(final Long conversationDatabaseId, final Long eventDbId, final Integer seq, final String memberId) {         writeOperation(new WriteCallback<Void>() {                                 public Void write(SQLiteDatabase db) {         Helper.markConversationParticipantDeleted(db, conversationDatabaseId, eventDbId, seq, memberId); return null; }});}
    @Override public void persistMessages(final Iterable<Message> messages) {          writeOperation(new WriteCallback<Void>() {                                 public Void write(SQLiteDatabase db) {
        try {
            Persist.messages(db, messages); }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }});}
    @Override public MessageImpl getMessage(final Uri messageObjectId) {                          return readOperation(new ReadCallback<MessageImpl>() {                   public MessageImpl read(SQLiteDatabase db) {          return        Load.message(db, messageObjectId);}});}
    public MessageImpl getMessage(final Long messageDatabaseId) {                          return readOperation(new ReadCallback<MessageImpl>() {                   public MessageImpl read(SQLiteDatabase db) {          return        Load.message(db, messageDatabaseId);}});}
    @Override public MessageImpl getMessage(final UUID streamId, final Integer seq) {                      return readOperation(new ReadCallback<MessageImpl>() {   public MessageImpl read(SQLiteDatabase db) {          return        Load.message(db, streamId, seq);}});}
    /**
     * Loads whole message objects for the conversation. getMessageUrisForConversation, below,
     * returns only their object Uris.
     */
    public List<MessageImpl> getMessagesForConversation(final Long conversationDatabaseId) { return readOperation(new ReadCallback<List<MessageImpl>>() {   public List<MessageImpl> read(SQLiteDatabase db) {           return        Load.conversationMessages(db, conversationDatabaseId);}});}
    @Override public List<Uri> getMessageUrisForConversation(final Long conversationDatabaseId) {   return readOperation(new ReadCallback<List<Uri>>() {            public List<Uri> read(SQLiteDatabase db) {           return        Helper.getConversationMessageUris(db, conversationDatabaseId);}});}
    @Override public List<Uri> getConversationMessageUrisRecalculatingConversationalOrder(final Long conversationDatabaseId) {   return readOperation(new ReadCallback<List<Uri>>() {            public List<Uri> read(SQLiteDatabase db) {           return        Helper.getConversationMessageUrisRecalculatingConversationalOrder(db, conversationDatabaseId);}});}
    /**
     * These setters write the event link for a participant or message, and set a sequence keyed by
     * the event's database id rather than by the row's own id.
     */
    @Override public void setConversationParticipantEvent(final Long conversationParticipantDbId, final Long eventDbId) { writeOperation(new WriteCallback<Void>() {              public Void write(SQLiteDatabase db) {         Helper.setConversationParticipantEvent(db, conversationParticipantDbId, eventDbId);                                   return null; }});}
    @Override public void setConversationParticipantSeqByEvent(final Long eventDbId, final Integer seq) {           writeOperation(new WriteCallback<Void>() {                 public Void write(SQLiteDatabase db) {         Helper.setConversationParticipantSeqByEvent(db, eventDbId, seq);                                                      return null; }});}
    @Override public void setMessageEvent(final Long messageDbId, final Long eventDbId) {          writeOperation(new WriteCallback<Void>() {                                 public Void write(SQLiteDatabase db) {         Helper.setMessageEvent(db, messageDbId, eventDbId);                                   return null; }});}
    @Override public void setMessageSeqByEvent(final Long eventDbId, final Integer seq) {          writeOperation(new WriteCallback<Void>() {                                 public Void write(SQLiteDatabase db) {         Helper.setMessageSeqByEvent(db, eventDbId, seq);                                                      return null; }});}
    @Override public MessageRecipientImpl getRecipient(final Long recipientDbId) {               return readOperation(new ReadCallback<MessageRecipientImpl>() {                 public MessageRecipientImpl read(SQLiteDatabase db) { return        Load.recipientStatus(db, recipientDbId); }});}
    /**
     * These load or count every row of their kind across all conversations, each in one read
     * transaction.
     */
    public List<MessageImpl> getAllMessages() {                       return readOperation(new ReadCallback<List<MessageImpl>>() {                 public List<MessageImpl> read(SQLiteDatabase db) {    return Load.allMessages(db); }});}
    public List<MessagePartImpl> getAllMessageParts() {               return readOperation(new ReadCallback<List<MessagePartImpl>>() {             public List<MessagePartImpl> read(SQLiteDatabase db) { return Load.allMessageParts(db); }});}
    public Integer countAllContentParts() {                           return readOperation(new ReadCallback<Integer>() {                           public Integer read(SQLiteDatabase db) {              return Load.countAllContentParts(db); }});}

    @Override public void deleteStream(final Long streamDbId) { writeOperation(new WriteCallback<Void>() {    public Void write(SQLiteDatabase db) {
        // Deletes through Helper by database id. tombstoneEvent, below, instead takes the whole
        // Event object.
        Helper.deleteStream(db, streamDbId);                                                       return null; }});}
    @Override public void deleteEvent(final Long eventDbId) {   writeOperation(new WriteCallback<Void>() {    public Void write(SQLiteDatabase db) {
        Helper.deleteEvent(db, eventDbId);                                                         return null; }});}
    @Override public void tombstoneEvent(final Event event) {   writeOperation(new WriteCallback<Void>() {    public Void write(SQLiteDatabase db) {
        Helper.tombstoneEvent(db, event);                                                          return null; }});
    }

    public void updateParticipant(final ConversationParticipantImpl participant) { writeOperation(new WriteCallback<Void>() { public Void write(SQLiteDatabase db) {
        // The only change written is the participant's deleted-at value, through Helper.
        Helper.updateConversationParticipantDeletedAt(db, participant);                            return null; }});}
    public void deleteMessage(final Long messageDbId) {         writeOperation(new WriteCallback<Void>() {    public Void write(SQLiteDatabase db) {
        // Deletes with direct SQL instead of Helper, binding the id as a string argument. A null
        // id throws NullPointerException inside the write callback.
        db.delete("messages", "database_identifier=?", new String[]{messageDbId.toString()});      return null; }});}
    public void deleteConversation(final Long conversationDbId) { writeOperation(new WriteCallback<Void>() {  public Void write(SQLiteDatabase db) {
        db.delete("conversations", "database_identifier=?", new String[]{conversationDbId.toString()}); return null; }});}

    /**
     * @return the highest message index in the conversation, -1 when it has none
     */
    public Integer getMaxMessageIndex(final Long conversationDbId) {
        return readOperation(new ReadCallback<Integer>() {
            @Override public Integer read(SQLiteDatabase db) {
                // MAX over no rows yields NULL, which IFNULL turns into -1. For example, indexes
                // 0, 1 and 4 give 4, and an empty conversation gives -1. The long result is
                // narrowed to int.
                return (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(message_index), -1) FROM messages WHERE conversation_database_identifier = ?",
                        new String[]{String.valueOf(conversationDbId)});
            }});
    }

    @Override
    public int getSentMessageCount(final Long conversationDbId) {
        return readOperation(new ReadCallback<Integer>() {
            @Override public Integer read(SQLiteDatabase db) { return Helper.getSentMessageCount(db, conversationDbId); }}
        ).intValue();
    }

    /**
     * Package-private, so other classes in this package can implement it, as
     * SyncPersistenceClosure61 to 63 do.
     */
    interface ReadCallback<T> {
        T read(SQLiteDatabase db);
    }

    /**
     * Private, so only code inside SyncPersistence can create write callbacks.
     */
    private interface WriteCallback<T> {
        T write(SQLiteDatabase db);
    }
}

/*
 * Turns pending local database changes, read as syncable changes, into outbound transport objects:
 * streams for conversations that have sent messages, and events for messages, read or delivered
 * receipts and membership changes. The entry point loads every pending change, drops conversation
 * inserts that have no sent message, then makes three passes in a fixed order: create streams,
 * drop conversation deletes, create events. Streams must come first because the event pass finds a
 * conversation's stream through the stream database ID that the first pass stores on the cached
 * conversation. Each converted change is persisted and its syncable change deleted; a change whose
 * conversation has no stream yet is left pending for a later run.
 */
package com.calroto.sdk.internal.syncrecon.recon;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.KeyedValueImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessageRecipientImpl;
import com.calroto.sdk.internal.persistence.EventPersistence;
import com.calroto.sdk.internal.syncrecon.SyncableChange;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.thrift.sync.EventType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Stateless helper: everything it needs comes through the contract argument on each call.
 */
public class OutboundRecon {

    /**
     * Supplies the local user ID, the event store, the object cache and the transaction used to
     * write cache updates; the caller owns and provides all four.
     */
    public interface OutboundReconContract {
        String getUserId();

        EventPersistence getEventPersistence();

        ChangeableCache getChangeableCache();

        ChangeableTransaction getChangeableTransaction();
    }

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private OutboundRecon() {
    }

    /**
     * Convert SyncableChanges into Events.
     *
     * @param contract Contract holding all required references
     * @return Number of SyncableChanges converted to Events
     */
    public static int syncableChangesToEvents(OutboundReconContract contract) {
        // The returned list must allow removal, because removeDraftSyncableChanges removes entries
        // from it in place.
        List<SyncableChange> syncableChanges = contract.getEventPersistence().getSyncableChanges();
        // Must run before createStreams so a draft conversation never gets a stream; the removed
        // changes stay in persistence and are looked at again on the next call.
        removeDraftSyncableChanges(contract, syncableChanges);

        // The count is the sum of the three passes. For example, two new non-draft conversations
        // without streams, one conversation delete and three message inserts into conversations
        // that have streams give 2 + 1 + 3 = 6.
        int count = 0;
        count += createStreams(contract, syncableChanges);
        count += deleteStreams(contract, syncableChanges);
        count += createEvents(contract, syncableChanges);
        return count;
    }

    /**
     * Matching entries are gathered into a separate list and removed afterwards, because removing
     * from the list while the for-each loop is running would throw
     * ConcurrentModificationException.
     */
    private static void removeDraftSyncableChanges(OutboundReconContract contract, final List<SyncableChange> syncableChanges) {
        List<SyncableChange> remove = new LinkedList<>();
        for (SyncableChange change : syncableChanges) {

            // Per Conversation
            if (change.getTable().equals(SyncableChange.Table.CONVERSATIONS) &&
                change.getChangeType().equals(SyncableChange.ChangeType.INSERT)) {
                Long conversationDbId = change.getTableDatabaseId();

                // Remove Drafts from SyncableChanges
                if (!isNonDraftConversation(contract, conversationDbId)) {
                    remove.add(change);
                }
            }
        }
        // Changes only the in-memory list; no syncable change is deleted from persistence here.
        syncableChanges.removeAll(remove);
    }

    /**
     * Makes one stream per new conversation. The conversation is found through its object URI in
     * the cache, and the new stream's database ID is written back onto it.
     */
    private static int createStreams(OutboundReconContract contract, final List<SyncableChange> syncableChanges) {
        int count = 0;
        for (SyncableChange change : syncableChanges) {

            // Per Conversation
            if (change.getTable().equals(SyncableChange.Table.CONVERSATIONS) &&
                change.getChangeType().equals(SyncableChange.ChangeType.INSERT)) {
                Long conversationDbId = change.getTableDatabaseId();

                // Conversation Uri
                Uri conversationUri = contract.getEventPersistence().getConversationObjectId(conversationDbId);
                // The cast assumes the cache holds a ConversationImpl for this URI; a missing
                // entry would fail on the next call.
                ConversationImpl conversation = (ConversationImpl) contract.getChangeableCache().get(conversationUri);

                // Skip if we've already created a stream for this change
                if (conversation.getStreamDatabaseId() != null) {
                    // The change is neither deleted nor counted here, so it stays in persistence.
                    continue;
                }

                // Persist a Stream
                Stream stream = new Stream();
                // The stream's database ID is read on the next step, so persistStreams must fill
                // it in.
                contract.getEventPersistence().persistStreams(Arrays.asList(stream));

                // Update Conversation with Stream
                conversation.updateStreamDatabaseId(stream.getDatabaseId());
                // TODO: does this persist the client seq changes?
                contract.getChangeableCache().update(contract.getChangeableTransaction(), conversation);

                // Persist a StreamMember
                contract.getEventPersistence().addStreamMember(stream, contract.getUserId());

                // Delete the SyncableChange
                contract.getEventPersistence().deleteSyncableChange(change);
                count++;
            }
        }
        return count;
    }

    /**
     * A conversation delete only clears its syncable change and adds to the count; no event is
     * made and no stream is removed here.
     */
    private static int deleteStreams(OutboundReconContract contract, final List<SyncableChange> syncableChanges) {
        int count = 0;
        for (SyncableChange change : syncableChanges) {

            // Per Conversation
            if (change.getTable().equals(SyncableChange.Table.CONVERSATIONS) &&
                change.getChangeType().equals(SyncableChange.ChangeType.DELETE)) {

                // Delete the SyncableChange
                contract.getEventPersistence().deleteSyncableChange(change);
                count++;
            }
        }
        return count;
    }

    /**
     * Dispatches each change by table and change type. Unsupported combinations throw
     * IllegalArgumentException, which stops the loop; changes handled before the throw are already
     * persisted and deleted.
     */
    private static int createEvents(OutboundReconContract contract, final List<SyncableChange> syncableChanges) {
        int count = 0;
        for (SyncableChange change : syncableChanges) {
            // Stays null for conversation changes and whenever a helper returns null, for example
            // when there is no stream yet; null results are not counted.
            Event event = null;

            switch (change.getTable()) {
                case CONVERSATIONS: {
                    switch (change.getChangeType()) {
                        case INSERT:
                        case DELETE:
                            // We handle the stream creation/delete in createStreams() and deleteStreams(), so ignore them here
                            break;
                        case UPDATE:
                            throw new IllegalArgumentException("Cannot UPDATE a conversation");
                    }
                    break;
                }

                case KEYED_VALUES: {
                    // Any keyed-value change in the list makes the whole pass throw.
                    throw new IllegalArgumentException("Not implemented");
                }

                case MESSAGES: {
                    // Resolve Stream object
                    Uri messageUri = contract.getEventPersistence().getMessageObjectId(change.getTableDatabaseId());
                    MessageImpl message = (MessageImpl) contract.getChangeableCache().get(messageUri);
                    ConversationImpl conversation = (ConversationImpl) message.getConversation();
                    // Null when the conversation has no sent message or no stream yet. The helper
                    // then returns null and leaves the change pending.
                    Stream stream = getNonDraftStream(contract, conversation.getDatabaseId());

                    // Create appropriate Event
                    switch (change.getChangeType()) {
                        case INSERT:
                        case UPDATE:
                            // An insert and an update both produce a full MESSAGE event with the
                            // message's current parts and metadata.
                            event = createMessageEvent(contract, change, stream, message);
                            break;
                        case DELETE:
                            event = createMessageDeletedEvent(contract, change, stream, message);
                            break;
                    }
                    break;
                }

                case MESSAGE_RECIPIENT_STATUS: {
                    // Resolve Stream object
                    MessageRecipientImpl status = contract.getEventPersistence().getRecipient(change.getTableDatabaseId());
                    Uri messageUri = contract.getEventPersistence().getMessageObjectId(status.getMessageDatabaseId());
                    MessageImpl message = (MessageImpl) contract.getChangeableCache().get(messageUri);
                    ConversationImpl conversation = (ConversationImpl) message.getConversation();
                    Stream stream = getNonDraftStream(contract, conversation.getDatabaseId());

                    // Create appropriate Event
                    switch (change.getChangeType()) {
                        case INSERT:
                            // Only an insert is supported; the status value decides between a
                            // delivered and a read event.
                            event = createMessageReceiptEvent(contract, change, stream, message, status.getRecipientStatus());
                            break;
                        case UPDATE:
                            throw new IllegalArgumentException("Cannot UPDATE a message recipient status");
                        case DELETE:
                            throw new IllegalArgumentException("Cannot DELETE a message recipient status");
                    }
                    break;
                }

                case CONVERSATION_PARTICIPANTS: {
                    // Resolve Stream object
                    ConversationParticipantImpl participant = contract.getEventPersistence().getConversationParticipant(change.getTableDatabaseId());
                    // A participant row carries its conversation's database ID directly, so no
                    // message lookup is needed.
                    Stream stream = getNonDraftStream(contract, participant.getConversationDatabaseId());

                    // Create appropriate Event
                    switch (change.getChangeType()) {
                        case INSERT:
                            event = createMemberAddedEvent(contract, change, stream, participant);
                            break;
                        case UPDATE:
                            throw new IllegalArgumentException("Cannot UPDATE a conversation participant");
                        case DELETE:
                            event = createMemberRemovedEvent(contract, change, stream, participant);
                            break;
                    }
                    break;
                }
            }

            if (event != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills the header fields shared by all outbound events and returns null when there is no
     * stream. The client sequence is taken from persistence before the caller sets the type, so a
     * caller that throws afterwards has still used one.
     */
    private static Event createGenericEvent(OutboundReconContract contract, Stream stream) {
        if (stream == null) {
            return null;
        }

        // Create event
        Event event = new Event();

        // Set event's stream ID
        event.setStreamDatabaseId(stream.getDatabaseId());
        // The server stream ID is copied only when the stream has one. Before that the event
        // carries only the local stream database ID.
        if (stream.isSetStream_id()) {
            event.setStreamId(stream.getStreamId());
        }

        // Set event's preceding sequence
        event.setPreceding_seq(stream.getSeq());

        // Set event's client sequence
        event.setClient_seq(contract.getEventPersistence().getAndIncrementClientSequenceByStreamId(stream.getDatabaseId()));

        // Set event's creator ID
        event.setCreator_id(contract.getUserId());

        return event;
    }

    private static Event createMemberAddedEvent(OutboundReconContract contract, SyncableChange change, Stream stream, ConversationParticipantImpl participant) {
        // Remove SyncableChange for self, since it's always automatically a StreamMember
        if (participant.getMemberId().equals(contract.getUserId())) {
            contract.getEventPersistence().deleteSyncableChange(change);
            return null;
        }

        // Create event
        Event event = createGenericEvent(contract, stream);
        if (event == null) {
            return null;
        }
        event.setType(EventType.MEMBER_ADDED);
        event.setMember_id(participant.getMemberId());

        // Persist event
        contract.getEventPersistence().persistEvents(Arrays.asList(event));

        // Alter StreamMember
        contract.getEventPersistence().addStreamMember(stream, participant.getMemberId());

        // Update ConversationParticipant
        contract.getEventPersistence().setConversationParticipantEvent(change.getTableDatabaseId(), event.getDatabaseId());

        // Delete SyncableChange
        contract.getEventPersistence().deleteSyncableChange(change);

        return event;
    }

    /**
     * Mirrors createMemberAddedEvent but without the self check, so removing the local user still
     * produces an event.
     */
    private static Event createMemberRemovedEvent(OutboundReconContract contract, SyncableChange change, Stream stream, ConversationParticipantImpl participant) {
        // Create event
        Event event = createGenericEvent(contract, stream);
        if (event == null) {
            return null;
        }
        event.setType(EventType.MEMBER_REMOVED);
        event.setMember_id(participant.getMemberId());

        // Persist event
        contract.getEventPersistence().persistEvents(Arrays.asList(event));

        // Alter StreamMember
        contract.getEventPersistence().removeStreamMember(stream, participant.getMemberId());

        // Update ConversationParticipant
        contract.getEventPersistence().setConversationParticipantEvent(change.getTableDatabaseId(), event.getDatabaseId());

        // Delete SyncableChange
        contract.getEventPersistence().deleteSyncableChange(change);

        return event;
    }

    private static Event createMessageEvent(OutboundReconContract contract, SyncableChange change, Stream stream, MessageImpl message) {
        // Create event
        Event event = createGenericEvent(contract, stream);
        if (event == null) {
            return null;
        }
        event.setType(EventType.MESSAGE);

        // Two parallel lists: index i of each holds the MIME type and bytes of the same part. A
        // message with no parts leaves both content fields unset.
        List<String> types = new LinkedList<>();
        List<byte[]> parts = new LinkedList<>();
        for (MessagePart part : message.getMessageParts()) {
            types.add(part.getMimeType());
            parts.add(part.getData());
        }
        if (!types.isEmpty()) {
            event.setContent_types(types);
            event.setInlineContentPartBytes(parts);
        }

        // Transient metadata, such as the push alert, travels with the event
        for (KeyedValueImpl value : message.getMetadata()) {
            // Only TRANSIENT keyed values are sent with the event. ByteBuffer.wrap shares the
            // value's byte array rather than copying it.
            if (value.getKeyType() == KeyedValueImpl.KeyType.TRANSIENT) {
                event.putToTransient_metadata(value.getKey(), ByteBuffer.wrap(value.getValue()));
            }
        }

        // Persist event
        contract.getEventPersistence().persistEvents(Arrays.asList(event));

        // Cache event database ID
        message.setEventDatabaseId(event.getDatabaseId());

        // Update Message
        contract.getEventPersistence().setMessageEvent(change.getTableDatabaseId(), event.getDatabaseId());

        // Delete SyncableChange
        contract.getEventPersistence().deleteSyncableChange(change);

        return event;
    }

    private static Event createMessageDeletedEvent(OutboundReconContract contract, SyncableChange change, Stream stream, MessageImpl message) {
        // Create event
        Event event = createGenericEvent(contract, stream);
        if (event == null) {
            return null;
        }

        // Fetch old event
        Event original = contract.getEventPersistence().getEvent(message.getEventDatabaseId());
        if (original.getStreamId() != null && !original.getStreamId().equals(stream.getStreamId())) {
            throw new IllegalArgumentException("Stream ID mismatch");
        }
        event.setType(EventType.EVENT_DELETED);
        // The delete targets the original's server sequence and carries its version.
        event.setTarget_seq(original.getSeq());
        event.setVersion(original.getVersion());

        // Persist event
        contract.getEventPersistence().persistEvents(Arrays.asList(event));

        // Tombstone original event
        contract.getEventPersistence().tombstoneEvent(original);

        // Delete SyncableChange
        contract.getEventPersistence().deleteSyncableChange(change);

        return event;
    }

    private static Event createMessageReceiptEvent(OutboundReconContract contract, SyncableChange change, Stream stream, MessageImpl message, Message.RecipientStatus recipientStatus) {
        // Create event
        Event event = createGenericEvent(contract, stream);
        if (event == null) {
            return null;
        }
        // Only DELIVERED and READ map to event types; PENDING and SENT throw.
        switch (recipientStatus) {
            case PENDING:
            case SENT:
                throw new IllegalArgumentException("Cannot set recipient status to: " + recipientStatus);
            case DELIVERED:
                event.setType(EventType.MESSAGE_DELIVERED);
                break;
            case READ:
                event.setType(EventType.MESSAGE_READ);
                break;
        }

        // Target the message's sequence
        event.setTarget_seq(message.getSeq());

        // Persist event
        contract.getEventPersistence().persistEvents(Arrays.asList(event));

        // Delete SyncableChange
        contract.getEventPersistence().deleteSyncableChange(change);

        return event;
    }

    /**
     * Returns true if and only if the given ConversationImpl has at least one sent Message.  Can
     * be used to detect transient/draft Conversation objects.
     *
     * @param contract         Contract holding all required references
     * @param conversationDbId References send status of given conversation
     * @return true if and only if the given ConversationImpl has at least one sent Message
     */
    private static boolean isNonDraftConversation(OutboundReconContract contract, Long conversationDbId) {
        // Any sent message marks the conversation as non-draft: a count of 0 means draft, and 1 or
        // more means non-draft.
        return contract.getEventPersistence().getSentMessageCount(conversationDbId) > 0;
    }

    /**
     * Returns null for a draft conversation, or for a non-draft one whose cached conversation has
     * no stream database ID yet because createStreams has not handled it.
     */
    private static Stream getNonDraftStream(OutboundReconContract contract, Long conversationDbId) {
        if (!isNonDraftConversation(contract, conversationDbId)) {
            return null;
        }

        // Resolve Conversation
        Uri conversationUri = contract.getEventPersistence().getConversationObjectId(conversationDbId);
        ConversationImpl conversation = (ConversationImpl) contract.getChangeableCache().get(conversationUri);

        // Get StreamID
        Long streamDatabaseId = conversation.getStreamDatabaseId();
        if (streamDatabaseId == null) {
            return null;
        }

        // Return Stream
        return contract.getEventPersistence().getStream(streamDatabaseId);
    }
}

/*
 * Turns stored transport data that has not been processed yet into cached model objects, all
 * within one changeable transaction. First, each unprocessed stream becomes a conversation with
 * participants. Then each unprocessed event is sent by type to a handler that adds or removes
 * participants, creates messages, applies receipts or deletes the events they target. Streams are
 * converted before events, so conversations for newly stored streams are in the cache before
 * message and member events look them up by stream. Each handled event is marked processed in
 * persistence. Conversations touched by messages or deletes are collected and reindexed once at
 * the end.
 */
package com.calroto.sdk.internal.syncrecon.recon;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.persistence.EventPersistence;
import com.calroto.sdk.internal.utilities.Reindexer;
import com.calroto.sdk.messaging.Message;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class InboundRecon {

    /**
     * Supplies the current user id, persistence, cache and transaction. The transaction must be
     * non-null, because every cache insert, update and delete below passes it.
     */
    public interface InboundReconContract {
        String getUserId();

        EventPersistence getEventPersistence();

        ChangeableCache getChangeableCache();

        ChangeableTransaction getChangeableTransaction();
    }

    // Prevent instantiation
    private InboundRecon() { }

    /**
     * Returns the conversations created plus the events handled successfully; for example, 2 new
     * streams and 5 of 6 events handled gives 7. sendDelivered only affects new messages, which
     * are then marked delivered for the current user.
     */
    public static int unprocessedEventsToModels(InboundReconContract contract, boolean sendDelivered) {
        if (contract.getChangeableTransaction() == null) throw new IllegalArgumentException("Null transaction");
        int count = 0;
        count += createConversations(contract);
        count += processEvents(contract, sendDelivered);
        return count;
    }

    /**
     * Grabs Streams from the DB, creates ConversationImpls, adds StreamMembers, adds Participants
     *
     * @return Number of created ConversationImpls
     */
    private static int createConversations(InboundReconContract contract) {
        List<Stream> unprocessedStreams = contract.getEventPersistence().getUnprocessedStreams();
        // An empty list returns 0 without touching the cache.
        if (unprocessedStreams.isEmpty()) return 0;

        List<ConversationImpl> newConversations = new LinkedList<>();
        for (Stream stream : unprocessedStreams) {
            // Build the new ConversationImpl
            ConversationImpl conversation = new ConversationImpl(ChangeableUri.permConversationUri(stream.getStreamId()), null, true);
            // The conversation is keyed by a permanent URI built from the stream id, and is tied
            // to both the stream's database row and its stream id.
            conversation.updateStreamDatabaseId(stream.getDatabaseId());
            conversation.updateStreamId(stream.getStreamId());
            newConversations.add(conversation);
            // The insert happens before any participants are built; the participants below read
            // the conversation's database id after this insert.
            contract.getChangeableCache().insert(contract.getChangeableTransaction(), conversation);

            // A stream without member ids gets a conversation with no participants and no
            // follow-up update.
            if (stream.getMember_ids() != null) {
                for (String member_id : stream.getMember_ids()) {
                    // For each member in the Stream, add to DB
                    Long streamMemberDbId = contract.getEventPersistence().addStreamMember(stream, member_id);

                    // Add the new ConversationParticipantImpl to the ConversationImpl
                    ConversationParticipantImpl participant = new ConversationParticipantImpl();
                    participant.setConversationDatabaseId(conversation.getDatabaseId());
                    participant.setMemberId(member_id);
                    participant.setStreamMemberDatabaseId(streamMemberDbId);
                    // Participants are added one at a time, and seq and creation time are left
                    // unset here, unlike in processMemberAdded.
                    conversation.updateAddParticipantImpls(Arrays.asList(participant));
                }
                // Update the ConversationImpl with all participants added
                // not setting the event id since this is from a Conversation creation
                contract.getChangeableCache().update(contract.getChangeableTransaction(), conversation);
            }
        }

        // One conversation is made per unprocessed stream, so this equals the number of streams
        // read.
        return newConversations.size();
    }

    /**
     * Finds unprocessed Events, processes each
     *
     * @return Int of successfully processed Events
     */
    private static int processEvents(InboundReconContract contract, boolean sendDelivered) {
        List<Event> unprocessedEvents = contract.getEventPersistence().getUnprocessedEvents();
        int processedCount = 0;
        // Collects the conversations whose messages need reindexing; adding the same instance
        // again keeps a single entry, so each is reindexed once.
        Set<ConversationImpl> modifiedConversations = new HashSet<>();
        for (Event event : unprocessedEvents) {

            boolean success = false;
            // Types without a case, and handlers that return false, leave the event unprocessed
            // and uncounted.
            switch (event.getType()) {
                case MEMBER_ADDED:
                    success = processMemberAdded(contract, event);
                    break;
                case MEMBER_REMOVED:
                    success = processMemberRemoved(contract, event);
                    break;
                case MESSAGE:
                    success = processMessage(contract, event, modifiedConversations, sendDelivered);
                    break;
                case MESSAGE_DELIVERED:
                case MESSAGE_READ:
                    success = processReceipt(contract, event);
                    break;
                case EVENT_DELETED:
                    success = processDelete(contract, event, modifiedConversations);
                    break;
                default:
                    break;
            }
            if (success) processedCount += 1;
        }

        // Runs once after the loop, even when no conversation was modified.
        Reindexer.reindexConversationMessages(modifiedConversations, contract.getEventPersistence(), contract.getChangeableCache(), contract.getChangeableTransaction());

        return processedCount;
    }

    private static boolean processMemberAdded(InboundReconContract contract, Event event) {
        Stream stream = contract.getEventPersistence().getStream(event.getStreamId());
        // With no stored stream for the event's stream id, the event stays unprocessed.
        if (stream == null) {
            return false;
        }

        // Create the StreamMember and add to the conversation
        Long streamMemberDbId = contract.getEventPersistence().addStreamMember(stream, event.getMember_id());
        Uri conversationUri = contract.getEventPersistence().getConversationObjectIdByStream(stream.getDatabaseId());
        // Relies on a conversation already existing in the cache for this stream.
        ConversationImpl conversation = (ConversationImpl) contract.getChangeableCache().get(conversationUri);
        Long conversationDbId = conversation.getDatabaseId();
        ConversationParticipantImpl participant = new ConversationParticipantImpl();
        participant.setConversationDatabaseId(conversationDbId);
        // Unlike participants made at stream creation, this one carries the event's seq and its
        // timestamp, converted from milliseconds to a Date.
        participant.setSeq(event.getSeq());
        participant.setCreatedAt(new Date(event.getTimestamp()));
        participant.setMemberId(event.getMember_id());
        participant.setStreamMemberDatabaseId(streamMemberDbId);

        conversation.updateAddParticipantImpls(Arrays.asList(participant));
        // Update the Conversation with the new participant
        contract.getChangeableCache().update(contract.getChangeableTransaction(), conversation);
        // The event is marked processed only after the cache update.
        contract.getEventPersistence().setEventProcessed(event.getDatabaseId());
        return true;
    }

    private static boolean processMemberRemoved(InboundReconContract contract, Event event) {
        Stream stream = contract.getEventPersistence().getStream(event.getStreamId());
        if (stream == null) {
            return false;
        }
        // Remove the StreamMember from the conversation
        Uri conversationUri = contract.getEventPersistence().getConversationObjectIdByStream(stream.getDatabaseId());
        ConversationImpl conversation = (ConversationImpl) contract.getChangeableCache().get(conversationUri);
        // Only the first participant whose member id matches is removed. If none matches, the
        // conversation is not updated, but persistence still marks the participant deleted and the
        // event processed.
        for (ConversationParticipantImpl participant : conversation.getParticipantImpls()) {
            if (participant.getMemberId().equals(event.getMember_id())) {
                conversation.updateRemoveParticipantImpls(Arrays.asList(participant));
                contract.getChangeableCache().update(contract.getChangeableTransaction(), conversation);
                break;
            }
        }

        // Mark the participant deleted
        contract.getEventPersistence().markConversationParticipantDeleted(conversation.getDatabaseId(), event.getDatabaseId(), event.getSeq(), event.getMember_id());

        contract.getEventPersistence().setEventProcessed(event.getDatabaseId());
        return true;
    }

    private static boolean processMessage(InboundReconContract contract, Event event, Set<ConversationImpl> modifiedConversations, boolean sendReceipts) {
        Stream stream = contract.getEventPersistence().getStream(event.getStreamId());
        if (stream == null) {
            return false;
        }
        Uri conversationUri = contract.getEventPersistence().getConversationObjectIdByStream(stream.getDatabaseId());
        ConversationImpl conversation = (ConversationImpl) contract.getChangeableCache().get(conversationUri);

        // The URI is derived from the stream id and seq, so the same event always maps to the same
        // message URI.
        MessageImpl message = new MessageImpl(ChangeableUri.permMessageUri(event.getStreamId(), event.getSeq()), null, true, false);
        message.updateSeq(event.getSeq());
        message.setSentByUserId(event.getCreator_id());
        message.setSentAt(new Date(event.getTimestamp()));
        // sentAt comes from the event, while receivedAt is the local time of processing.
        message.setReceivedAt(new Date());
        message.setConversation(conversation);
        message.setEventDatabaseId(event.getDatabaseId());
        // Inline parts pair content types with byte arrays by position; for example, types [text,
        // image] take bytes at indexes 0 and 1.
        if (event.isSetInline_content_parts()) {
            List<MessagePartImpl> messageParts = new LinkedList<>();
            int index = 0;
            for (String contentType : event.getContent_types()) {
                byte[] data = event.getInlineContentPartBytes().get(index++);
                MessagePartImpl messagePart = new MessagePartImpl(contentType, data);
                messageParts.add(messagePart);
            }
            message.setMessageParts(messageParts);
        } else if (event.isSetExternal_content_id()) {
            List<MessagePartImpl> messageParts = new LinkedList<>();
            for (String contentType : event.getContent_types()) {
                MessagePartImpl messagePart = new MessagePartImpl(contentType, (byte[]) null);
                messageParts.add(messagePart);
            }
            message.setMessageParts(messageParts);
        }

        contract.getChangeableCache().insert(contract.getChangeableTransaction(), message);

        // The delivered status is set after the insert and saved with a second update, with a null
        // seq.
        if (sendReceipts) {
            message.updateRecipientStatus(contract.getUserId(), Message.RecipientStatus.DELIVERED, null);
            contract.getChangeableCache().update(contract.getChangeableTransaction(), message);
        }

        contract.getEventPersistence().setEventProcessed(event.getDatabaseId());
        // Queued so its messages are reindexed after all events are handled.
        modifiedConversations.add(conversation);
        return true;
    }

    private static boolean processDelete(InboundReconContract contract, Event event, Set<ConversationImpl> modifiedConversations) {
        // A delete points to another event in the same stream by target_seq. A missing target
        // leaves the delete unprocessed.
        Event targetEvent = contract.getEventPersistence().getEvent(event.getStreamId(), event.getTarget_seq());
        if (targetEvent == null) {
            return false;
        }

        switch (targetEvent.getType()) {
            case MESSAGE:
                Uri messageUri = contract.getEventPersistence().getMessageObjectIdByEvent(targetEvent.getDatabaseId());
                MessageImpl message = (MessageImpl) contract.getChangeableCache().get(messageUri);
                // The target is tombstoned even if the message is already deleted; the cache
                // delete runs only for messages not yet deleted, so a repeated delete does not
                // delete twice.
                contract.getEventPersistence().tombstoneEvent(targetEvent);
                if (!message.isDeleted()) {
                    contract.getChangeableCache().delete(ChangeableCache.Origin.INBOUND, contract.getChangeableTransaction(), message, new Date(System.currentTimeMillis()));
                }
                // The conversation is queued for reindexing whether or not the message was already
                // deleted.
                modifiedConversations.add((ConversationImpl) message.getConversation());
                break;
            // no special logic as yet
            case APPLICATION:
            // Other target types are only tombstoned. A type not listed here is neither tombstoned
            // nor deleted, but the delete event is still marked processed.
            case MEMBER_ADDED:
            case MEMBER_REMOVED:
            case MESSAGE_DELIVERED:
            case MESSAGE_READ:
            case UNUSED__METADATA_ADDED:
            case UNUSED__METADATA_REMOVED:
            case EVENT_DELETED:
            case TOMBSTONE:
                contract.getEventPersistence().tombstoneEvent(targetEvent);
        }
        contract.getEventPersistence().setEventProcessed(event.getDatabaseId());
        return true;
    }

    private static boolean processReceipt(InboundReconContract contract, Event event) {
        Event messageEvent = contract.getEventPersistence().getEvent(event.getStreamId(), event.getTarget_seq());
        if (messageEvent == null) {
            return false;
        }

        // processEvents only sends delivered and read events here; any other type throws.
        Message.RecipientStatus state = null;
        switch (event.getType()) {
            case MESSAGE_DELIVERED:
                state = Message.RecipientStatus.DELIVERED;
                break;
            case MESSAGE_READ:
                state = Message.RecipientStatus.READ;
                break;
            default:
                throw new IllegalArgumentException("Cannot process receipt for: " + event.getType());
        }

        Uri messageUri = contract.getEventPersistence().getMessageObjectIdByEvent(messageEvent.getDatabaseId());
        // A missing target event returns false, but a target event with no message throws. The
        // exception propagates out of the loop and the remaining events in this run are not
        // handled.
        if (messageUri == null) {
            throw new IllegalStateException("Could not find message for DB ID: " + messageEvent);
        }
        MessageImpl message = (MessageImpl) contract.getChangeableCache().get(messageUri);
        // The status is recorded for the receipt's creator, together with the receipt's seq.
        message.updateRecipientStatus(event.getCreator_id(), state, event.getSeq());

        contract.getChangeableCache().update(contract.getChangeableTransaction(), message);
        contract.getEventPersistence().setEventProcessed(event.getDatabaseId());
        return true;
    }
}

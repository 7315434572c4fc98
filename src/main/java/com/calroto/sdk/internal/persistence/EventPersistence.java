/*
 * Declares storage operations over streams, events, syncable changes, conversation participants
 * and message recipients. Most records are addressed by a Long row id. Stream-level queries take
 * the stream's UUID, and an event can also be found by UUID plus Integer server sequence. Several
 * methods pair an event id with a server sequence.
 */
package com.calroto.sdk.internal.persistence;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageRecipientImpl;
import com.calroto.sdk.internal.syncrecon.SyncableChange;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface EventPersistence {
    Long addStreamMember(Stream stream, String userId);

    void markConversationParticipantDeleted(Long conversationId, Long eventId, Integer serverSequence, String memberId);

    void removeStreamMember(Stream stream, String memberId);

    List<SyncableChange> getSyncableChanges();

    void deleteSyncableChange(SyncableChange syncableChange);

    ConversationParticipantImpl getConversationParticipant(Long nocsId);

    Event getEvent(Long id);

    Stream getStream(Long id);

    Integer getAndIncrementClientSequenceByStreamId(Long id);

    void tombstoneEvent(Event event);

    void setConversationParticipantEvent(Long participantId, Long eventId);

    void setMessageEvent(Long messageId, Long eventId);

    int getSentMessageCount(Long conversationId);

    List<Stream> getDeletedStreams();

    void deleteStream(Long id);

    List<Stream> getUnpostedStreams();

    void persistStreams(Iterable<Stream> streams);

    List<Event> getUnpostedEvents();

    void deleteEvent(Long id);

    /**
     * Takes an event row id with a server sequence; the next two methods take the same pair, keyed
     * by event id rather than by their own row.
     */
    void setEventPosted(Long id, Integer serverSequence);

    void setConversationParticipantSeqByEvent(Long eventId, Integer serverSequence);

    void setMessageSeqByEvent(Long eventId, Integer serverSequence);

    MessageRecipientImpl getRecipient(Long rowId);

    List<Stream> getAllStreams();

    /**
     * This and the next two methods address a stream by UUID rather than by row id.
     */
    Integer getServerSequence(UUID streamId);

    void resetClientSequence(UUID streamId);

    Set<Integer> getExistingStreamEventSeqs(UUID streamId);

    void persistEvents(List<Event> events);

    /**
     * Overload of getEvent(Long) that finds an event by UUID plus server sequence.
     */
    Event getEvent(UUID eventId, Integer serverSequence);

    List<Uri> getConversationMessageUrisRecalculatingConversationalOrder(Long conversationId);

    /**
     * Uri lookups come in pairs: one keyed by a stream or event id, the other by a nocsId.
     */
    Uri getConversationObjectIdByStream(Long streamId);

    Uri getConversationObjectId(Long nocsId);

    Uri getMessageObjectIdByEvent(Long eventId);

    Uri getMessageObjectId(Long nocsId);

    List<Stream> getUnprocessedStreams();

    List<Event> getUnprocessedEvents();

    void setEventProcessed(Long id);

    Stream getStream(UUID streamId);

}

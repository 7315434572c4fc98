package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.syncrecon.SyncedChange;
import com.calroto.sdk.internal.syncrecon.recon.InboundRecon;
import com.calroto.transport.model.Event;
import com.calroto.transport.model.Stream;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CachingInboundReconPersistence implements InboundRecon.Persistence {
    private final InboundRecon.Persistence delegate;

    public CachingInboundReconPersistence(InboundRecon.Persistence delegate) {
        this.delegate = delegate;
    }

    @Override
    public final List<SyncedChange> getSyncedChanges(SQLiteDatabase db) {
        return delegate.getSyncedChanges(db);
    }

    @Override
    public final List<SyncedChange> getPendingSyncedChanges(SQLiteDatabase db) {
        return delegate.getPendingSyncedChanges(db);
    }

    @Override
    public final void deleteSyncedChange(SQLiteDatabase db, SyncedChange change) {
        delegate.deleteSyncedChange(db, change);
    }

    @Override
    public final String getMemberId(SQLiteDatabase db, Long streamMemberDbId) {
        return delegate.getMemberId(db, streamMemberDbId);
    }

    @Override
    public final void deleteStreamMember(SQLiteDatabase db, Long streamMemberDbId) {
        delegate.deleteStreamMember(db, streamMemberDbId);
    }

    @Override
    public final Stream getStreamForMember(SQLiteDatabase db, Long streamMemberDbId) {
        return delegate.getStreamForMember(db, streamMemberDbId);
    }

    @Override
    public final Uri getConversationUriForStream(SQLiteDatabase db, Long streamDbId) {
        return delegate.getConversationUriForStream(db, streamDbId);
    }

    @Override
    public final ConversationParticipantImpl getParticipantForMember(SQLiteDatabase db, Long streamMemberDbId) {
        return delegate.getParticipantForMember(db, streamMemberDbId);
    }

    @Override
    public final Uri getConversationUri(SQLiteDatabase db, Long conversationDbId) {
        return delegate.getConversationUri(db, conversationDbId);
    }

    @Override
    public final Long getStreamMemberDbId(SQLiteDatabase db, Stream stream, String memberId) {
        return delegate.getStreamMemberDbId(db, stream, memberId);
    }

    @Override
    public final void deleteMessage(SQLiteDatabase db, Long messageDbId) {
        delegate.deleteMessage(db, messageDbId);
    }

    @Override
    public final void deleteConversation(SQLiteDatabase db, Long conversationDbId) {
        delegate.deleteConversation(db, conversationDbId);
    }

    @Override
    public final void addParticipant(SQLiteDatabase db, Long conversationDbId, String participantId) {
        delegate.addParticipant(db, conversationDbId, participantId);
    }

    @Override
    public final Uri getUriForEvent(SQLiteDatabase db, Long eventDbId) {
        return delegate.getUriForEvent(db, eventDbId);
    }

    private final HashMap<Long, Stream> streamsByDbId = new HashMap<Long, Stream>();
    private final HashMap<UUID, Stream> streamsById = new HashMap<UUID, Stream>();
    private Stream cacheStream(Stream stream) {
        if (stream != null) {
            streamsByDbId.put(stream.getDatabaseId(), stream);
            streamsById.put(stream.getId(), stream);
        }
        return stream;
    }
    @Override
    public final Stream getStreamByDbId(SQLiteDatabase db, Long streamDbId) {
        Stream out = streamsByDbId.get(streamDbId);
        if (out != null) return out;

        return cacheStream(delegate.getStreamByDbId(db, streamDbId));
    }

    @Override
    public final Stream getStreamById(SQLiteDatabase db, UUID streamId) {
        Stream out = streamsById.get(streamId);
        if (out != null) return out;

        return cacheStream(delegate.getStreamById(db, streamId));
    }

    @Override
    public final void deleteStream(SQLiteDatabase db, Long streamDbId) {
        Stream removed = streamsByDbId.remove(streamDbId);
        if (removed != null) streamsById.remove(removed.getId());
        delegate.deleteStream(db, streamDbId);
    }

    private final HashMap<Long, Event> eventsByDbId = new HashMap<Long, Event>();
    private final HashMap<UUID, HashMap<Integer, Event>> eventsByStreamAndSeq = new HashMap<UUID, HashMap<Integer, Event>>();
    private Event cacheEvent(Event event) {
        if (event != null) {
            eventsByDbId.put(event.getDatabaseId(), event);

            if (!eventsByStreamAndSeq.containsKey(event.getStreamId())) {
                eventsByStreamAndSeq.put(event.getStreamId(), new HashMap<Integer, Event>());
            }
            eventsByStreamAndSeq.get(event.getStreamId()).put(event.seq, event);
        }
        return event;
    }
    @Override
    public final Event getEventByDbId(SQLiteDatabase db, Long eventDbId) {
        Event out = eventsByDbId.get(eventDbId);
        if (out != null) return out;

        return cacheEvent(delegate.getEventByDbId(db, eventDbId));
    }

    @Override
    public final Event getEventBySeq(SQLiteDatabase db, UUID streamId, Integer seq) {
        if (!eventsByStreamAndSeq.containsKey(streamId)) {
            return cacheEvent(delegate.getEventBySeq(db, streamId, seq));
        } else {
            Event out = eventsByStreamAndSeq.get(streamId).get(seq);
            if (out != null) return out;

            return cacheEvent(delegate.getEventBySeq(db, streamId, seq));
        }
    }

}

/*
 * Wraps another InboundRecon.Persistence, forwarding most calls unchanged while memoizing stream
 * and event lookups in in-memory maps filled from the delegate's results. Streams are indexed by
 * database ID and by UUID; events by database ID and by stream UUID then sequence number. A cached
 * object comes back as the same instance on later lookups, and only deleteStream evicts anything,
 * so update calls leave the caches as they are.
 */
package com.calroto.sdk.internal.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.syncrecon.SyncedChange;
import com.calroto.sdk.internal.syncrecon.recon.InboundRecon;
import com.calroto.transport.model.Event;
import com.calroto.transport.model.Stream;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Optionally wrap persistence with this class to cache events and streams.
 */
public class CachingInboundReconPersistence implements InboundRecon.Persistence {
    /**
     * All database work happens here; this class only adds caches on top.
     */
    private final InboundRecon.Persistence delegate;
    public CachingInboundReconPersistence(InboundRecon.Persistence delegate) {
        this.delegate = delegate;
    }

    /**
     * Each method from here to getRemoteKeyedValue forwards directly and caches nothing.
     */
    @Override
    public final List<SyncedChange> getSyncedChanges(SQLiteDatabase db) {
        return delegate.getSyncedChanges(db);
    }

    @Override
    public final List<SyncedChange> getPendingSyncedChanges(SQLiteDatabase db) {
        return delegate.getPendingSyncedChanges(db);
    }

    @Override
    public final void removeSyncedChange(SQLiteDatabase db, SyncedChange c) {
        delegate.removeSyncedChange(db, c);
    }

    @Override
    public final String getStreamMemberUserId(SQLiteDatabase db, Long streamMemberId) {
        return delegate.getStreamMemberUserId(db, streamMemberId);
    }

    @Override
    public final void deleteStreamMember(SQLiteDatabase db, Long streamMemberId) {
        delegate.deleteStreamMember(db, streamMemberId);
    }

    @Override
    public final Stream getStreamForMember(SQLiteDatabase db, Long streamMemberId) {
        return delegate.getStreamForMember(db, streamMemberId);
    }

    @Override
    public final Uri getStreamUri(SQLiteDatabase db, Long streamId) {
        return delegate.getStreamUri(db, streamId);
    }

    @Override
    public final ConversationParticipantImpl getConversationParticipant(SQLiteDatabase db, Long streamMemberId) {
        return delegate.getConversationParticipant(db, streamMemberId);
    }

    @Override
    public final Uri getConversationUri(SQLiteDatabase db, Long conversationDbId) {
        return delegate.getConversationUri(db, conversationDbId);
    }

    @Override
    public final Long getStreamMemberDbId(SQLiteDatabase db, Stream stream, String streamMemberIdentityUserId) {
        return delegate.getStreamMemberDbId(db, stream, streamMemberIdentityUserId);
    }

    @Override
    public final void updateMessage(SQLiteDatabase db, Long messageDbId) {
        delegate.updateMessage(db, messageDbId);
    }

    @Override
    public final void updateConversation(SQLiteDatabase db, Long conversationDbId) {
        delegate.updateConversation(db, conversationDbId);
    }

    @Override
    public final void updateConversationParticipant(SQLiteDatabase db, Long conversationDbId, String participantId) {
        delegate.updateConversationParticipant(db, conversationDbId, participantId);
    }

    @Override
    public final Uri getEventUri(SQLiteDatabase db, Long eventDbId) {
        return delegate.getEventUri(db, eventDbId);
    }

    @Override
    public final List<SyncedChange> getDeferredSyncedChanges(SQLiteDatabase db) {
        return delegate.getDeferredSyncedChanges(db);
    }

    @Override
    public final RemoteKeyedValueImpl getRemoteKeyedValue(SQLiteDatabase db, Long remoteKeyedValueId) {
        return delegate.getRemoteKeyedValue(db, remoteKeyedValueId);
    }


    /////////////////////////////////////// Begin Caching ///////////////////////////////////////

    private final HashMap<Long, Stream> streamsById = new HashMap<>();
    /**
     * Holds the same Stream objects as streamsById; cacheStream adds to both maps and deleteStream
     * removes from both.
     */
    private final HashMap<UUID, Stream> streamsByUuid = new HashMap<>();
    private Stream cacheStream(Stream stream) {
        // A null delegate result is returned but not cached, so a missing stream is queried again
        // on every call.
        if (stream != null) {
            streamsById.put(stream.getDatabaseId(), stream);
            streamsByUuid.put(stream.getId(), stream);
        }
        return stream;
    }

    @Override
    public final Stream getStreamByDbId(SQLiteDatabase db, Long streamId) {
        // A hit skips the database; a miss caches the result under both keys, so a later
        // getStreamById for that stream also hits.
        Stream instance = streamsById.get(streamId);
        if (instance != null) return instance;
        return cacheStream(delegate.getStreamByDbId(db, streamId));
    }

    @Override
    public final Stream getStreamById(SQLiteDatabase db, UUID streamUuid) {
        Stream instance = streamsByUuid.get(streamUuid);
        if (instance != null) return instance;
        return cacheStream(delegate.getStreamById(db, streamUuid));
    }

    @Override
    public final void deleteStream(SQLiteDatabase db, Long streamId) {
        // The removed stream's UUID is used to clear the second map; an uncached stream leaves
        // both maps untouched and only the delegate delete runs.
        Stream removed = streamsById.remove(streamId);
        if (removed != null) {
            streamsByUuid.remove(removed.getId());
        }
        delegate.deleteStream(db, streamId);
    }


    private final HashMap<Long, Event> eventsById = new HashMap<>();
    /**
     * Outer key is the stream UUID, inner key the event's seq; the inner map is created lazily for
     * the first cached event of a stream.
     */
    private final HashMap<UUID, HashMap<Integer, Event>> eventsByUuidByPosition = new HashMap<>();
    private Event cacheEvent(Event event) {
        if (event != null) {
            eventsById.put(event.getDatabaseId(), event);
            if (!eventsByUuidByPosition.containsKey(event.getStreamId())) {
                eventsByUuidByPosition.put(event.getStreamId(), new HashMap<Integer, Event>());
            }
            // A later event with the same stream and seq replaces the earlier one in this map
            // only.
            eventsByUuidByPosition.get(event.getStreamId()).put(event.seq, event);
        }
        return event;
    }

    @Override
    public final Event getEventByDbId(SQLiteDatabase db, Long eventId) {
        Event instance = eventsById.get(eventId);
        if (instance != null) return instance;
        return cacheEvent(delegate.getEventByDbId(db, eventId));
    }

    @Override
    public final Event getEventBySeq(SQLiteDatabase db, UUID streamUuid, Integer eventPosition) {
        // No inner map means no event of this stream is cached yet; e.g. a first getEventBySeq(db,
        // s, 5) loads from the delegate and creates the map, and a repeat call returns the stored
        // event.
        if (!eventsByUuidByPosition.containsKey(streamUuid)) return cacheEvent(delegate.getEventBySeq(db, streamUuid, eventPosition));
        Event instance = eventsByUuidByPosition.get(streamUuid).get(eventPosition);
        if (instance != null) return instance;
        // Stream known but this position not yet cached: fetch it and add it to the existing inner
        // map.
        return cacheEvent(delegate.getEventBySeq(db, streamUuid, eventPosition));
    }
}

/*
 * Holds a conversation's attributes behind one lock and records changes to them in a queue of
 * Change objects that ChangeableTransaction later drains and merges. Plain setters only assign,
 * while the update methods compare old and new values, assign and queue an UPDATE, plus a DELETE
 * when a deletion date first appears. applyChange replays a Change received from elsewhere, mostly
 * through those update paths. The constructor queues an INSERT for new conversations, and equality
 * and hashing rest on the local database id.
 */
package com.calroto.sdk.internal.messaging.models;

import android.net.Uri;
import android.os.Parcelable;

import com.calroto.sdk.internal.messaging.Change;
import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConversationImpl extends Conversation implements Changeable {
    /**
     * Each constant's string is the attribute name stored in Change objects, which lets
     * applyChange map a change back to a field through fromString.
     */
    public enum Attribute {
        DELETED_AT("deletedAt"),
        ID("id"),
        PARTICIPANTS("participants"),
        STREAM_DB_ID("streamDbId"),
        STREAM_ID("streamId");

        final String mName;

        Attribute(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * Linear match on the stored name; an unknown name yields null.
         */
        public static Attribute fromString(String name) {
            for (Attribute attr : Attribute.values()) {
                if (attr.toString().equals(name)) return attr;
            }
            return null;
        }
    }

    /**
     * The lock is reentrant, so update methods call the locked getters and setters from inside
     * their own synchronized block.
     */
    private final Object attributeLock = new Object(); // use this lock when you need to affect a Conversation and its changes.
    private Long mDatabaseId;
    private Uri mId = null;
    private Date mDeletedAt;
    private UUID mStreamId;
    /**
     * Also holds participants removed with a deletion date; getParticipants filters those out.
     */
    private List<ConversationParticipantImpl> mParticipants = new LinkedList<ConversationParticipantImpl>();
    private Long mStreamDatabaseId;
    private Map<String, Parcelable> mMetadata;
    private Map<String, Parcelable> mUserInfo;
    private boolean mIsNew = false;
    private Message mLastMessage;
    /**
     * Thread-safe queue returned as-is by getChanges, so a transaction polls this very queue
     * empty.
     */
    private ConcurrentLinkedQueue<Change> mChanges;

    public ConversationImpl(Uri id, Long databaseId, boolean isNew) {
        mChanges = new ConcurrentLinkedQueue<Change>();
        mDatabaseId = databaseId;
        mId = id;
        mIsNew = isNew;
        // A new conversation queues its INSERT at creation, so the first transaction that tracks
        // it emits an insert.
        if (isNew) addChange(new Change(Change.ChangeType.INSERT, this, null, null, null));
    }

    public Long getDatabaseId() {
        synchronized(attributeLock) {
            return mDatabaseId;
        }
    }

    @Override
    public Date getDeletedAt() {
        synchronized(attributeLock) {
            return mDeletedAt;
        }
    }

    @Override
    public Uri getId() {
        synchronized(attributeLock) {
            return mId;
        }
    }

    public Map<String, Parcelable> getMetadata() {
        synchronized(attributeLock) {
            return mMetadata;
        }
    }

    public UUID getStreamId() {
        synchronized(attributeLock) {
            return mStreamId;
        }
    }

    /**
     * Gets the list of Participants in this Conversation
     *
     * @return the list of Participants in this Conversation
     */
    @Override
    public List<String> getParticipants() {
        synchronized(attributeLock) {
            List<String> participants = new LinkedList<String>();
            for (ConversationParticipantImpl conversationParticipant : mParticipants) {
                // Removed participants stay in the database with a deletion date
                if (conversationParticipant.getDeletedAt() != null) continue;
                participants.add(conversationParticipant.getMemberId());
            }
            return participants;
        }
    }

    /**
     * Returns the field's own list rather than a copy, including participants that have a deletion
     * date.
     */
    public List<ConversationParticipantImpl> getParticipantImpls() {
        synchronized(attributeLock) {
            return mParticipants;
        }
    }

    @Override
    public Message getLastMessage() {
        synchronized(attributeLock) {
            return mLastMessage;
        }
    }

    public void setLastMessage(Message lastMessage) {
        synchronized(attributeLock) {
            mLastMessage = lastMessage;
        }
    }

    public Map<String, Parcelable> getUserInfo() {
        synchronized(attributeLock) {
            return mUserInfo;
        }
    }

    public Long getStreamDatabaseId() {
        synchronized(attributeLock) {
            return mStreamDatabaseId;
        }
    }

    @Override
    public boolean isNew() {
        synchronized(attributeLock) {
            return mIsNew;
        }
    }

    @Override
    public boolean isDeleted() {
        synchronized(attributeLock) {
            return getDeletedAt() != null;
        }
    }

    /**
     * Plain setters assign without queuing a Change; only the update methods and applyChange
     * record changes.
     */
    public void setDatabaseId(Long databaseId) {
        synchronized(attributeLock) {
            this.mDatabaseId = databaseId;
        }
    }

    @Override
    public void setDeletedAt(Date deletedAt) {
        synchronized(attributeLock) {
            this.mDeletedAt = deletedAt;
        }
    }

    @Override
    public void setId(Uri id) {
        synchronized(attributeLock) {
            this.mId = id;
        }
    }

    @Override
    public void setPersisted() {
        synchronized(attributeLock) {
            mIsNew = false;
        }
    }

    public void setStreamDatabaseId(Long streamDatabaseId) {
        synchronized(attributeLock) {
            this.mStreamDatabaseId = streamDatabaseId;
        }
    }

    public void setStreamId(UUID streamId) {
        synchronized(attributeLock) {
            this.mStreamId = streamId;
        }
    }

    public void setMetadata(Map<String, Parcelable> metadata) {
        synchronized(attributeLock) {
            mMetadata = metadata;
        }
    }

    public void setUserInfo(Map<String, Parcelable> userInfo) {
        synchronized(attributeLock) {
            mUserInfo = userInfo;
        }
    }

    @Override
    public void updateDeletedAt(Date deletedAt) {
        synchronized(attributeLock) {
            Object oldValue = getDeletedAt();
            // Once a deletion date is set this returns without effect, so a later call with a
            // different date queues nothing.
            if (isDeleted() || !Change.isChanged(oldValue, deletedAt)) return;
            setDeletedAt(deletedAt);
            addUpdateChange(Attribute.DELETED_AT, oldValue, deletedAt);
            // A first non-null date queues both a deletedAt UPDATE and a DELETE; coalescing then
            // emits the merged update before the DELETE.
            if (deletedAt != null) addChange(new Change(Change.ChangeType.DELETE, this, null, null, null));
        }
    }

    @Override
    public void updateId(Uri id) {
        synchronized(attributeLock) {
            Object oldValue = getId();
            // An unchanged id queues nothing, so repeated calls with the same id are harmless.
            if (!Change.isChanged(oldValue, id)) return;
            setId(id);
            addUpdateChange(Attribute.ID, oldValue, id);
        }
    }

    public void updateStreamDatabaseId(Long streamDatabaseId) {
        synchronized(attributeLock) {
            Object oldValue = getStreamDatabaseId();
            if (!Change.isChanged(oldValue, streamDatabaseId)) return;
            setStreamDatabaseId(streamDatabaseId);
            addUpdateChange(Attribute.STREAM_DB_ID, oldValue, streamDatabaseId);
        }
    }

    public void updateStreamId(UUID streamId) {
        synchronized(attributeLock) {
            Object oldValue = getStreamId();
            if (!Change.isChanged(oldValue, streamId)) return;
            setStreamId(streamId);
            addUpdateChange(Attribute.STREAM_ID, oldValue, streamId);
        }
    }

    public void updateAddParticipantImpls(List<ConversationParticipantImpl> participants) {
        synchronized(attributeLock) {
            // Copies taken before and after the edit become the UPDATE's old and new values, so
            // later edits to mParticipants leave the recorded change as it was.
            List<ConversationParticipantImpl> oldValue = new LinkedList<ConversationParticipantImpl>(mParticipants);
            List<ConversationParticipantImpl> newValue = new LinkedList<ConversationParticipantImpl>(oldValue);
            boolean changed = false;
            for (ConversationParticipantImpl p : participants) {
                // contains relies on the participant's equals; an already present participant is
                // skipped, and if none was added no Change is queued.
                if (newValue.contains(p)) continue;
                newValue.add(p);
                mParticipants.add(p);
                changed = true;
            }
            if (!changed) return;
            addUpdateChange(Attribute.PARTICIPANTS, oldValue, newValue);
        }
    }

    public void updateRemoveParticipantImpls(List<ConversationParticipantImpl> participants) {
        synchronized(attributeLock) {
            List<ConversationParticipantImpl> oldValue = new LinkedList<ConversationParticipantImpl>(mParticipants);
            List<ConversationParticipantImpl> newValue = new LinkedList<ConversationParticipantImpl>(oldValue);
            boolean changed = false;
            for (ConversationParticipantImpl p : participants) {
                // Participants not present are skipped; if none was removed no Change is queued.
                if (!newValue.contains(p)) continue;
                newValue.remove(p);
                mParticipants.remove(p);
                changed = true;
            }
            if (!changed) return;
            addUpdateChange(Attribute.PARTICIPANTS, oldValue, newValue);
        }
    }

    /**
     * Does not take attributeLock, because the concurrent queue handles its own thread safety.
     */
    public void addChange(Change change) {
        mChanges.add(change);
    }

    private void addUpdateChange(Attribute attribute, Object oldValue, Object newValue) {
        addChange(new Change(Change.ChangeType.UPDATE, this, attribute.toString(), oldValue, newValue));
    }

    @Override
    public Queue<Change> getChanges() {
        return mChanges;
    }

    @Override
    public void clearChanges() {
        mChanges.clear();
    }

    @Override
    public void applyChange(Change change) {
        // A change without an attribute name is an object-level INSERT or DELETE; one with a name
        // must be an UPDATE, otherwise an IllegalArgumentException is thrown.
        if (change.getAttributeName() == null) {
            switch(change.getChangeType()) {
                case INSERT:
                    addChange(new Change(Change.ChangeType.INSERT, this, null, null, null));
                    break;
                case UPDATE:
                    throw new IllegalArgumentException("Cannot UPDATE without an attribute");
                case DELETE:
                    // If not yet deleted, the current time becomes the deletion date and
                    // updateDeletedAt queues the update and the DELETE; otherwise only a DELETE is
                    // queued. ChangeableCacheReconciler sets the date before calling here, so it
                    // takes the second path.
                    if (getDeletedAt() == null) {
                        updateDeletedAt(new Date());
                    } else {
                        addChange(new Change(Change.ChangeType.DELETE, this, null, null, null));
                    }
                    break;
            }
            return;
        } else {
            if (!change.getChangeType().equals(Change.ChangeType.UPDATE)) throw new IllegalArgumentException("Cannot " + change.getChangeType() + " attributes: " + change.getAttributeName());
            Attribute attr = Attribute.fromString(change.getAttributeName());
            Object newValue = change.getNewValue();
            switch (attr) {
                case DELETED_AT:
                    // Unlike updateDeletedAt, this assigns and queues an UPDATE even if the value
                    // is unchanged or already set, and queues no DELETE.
                    Date oldDeletedAt = getDeletedAt();
                    setDeletedAt((Date) newValue);
                    addUpdateChange(Attribute.DELETED_AT, oldDeletedAt, newValue);
                    break;
                case ID:
                    // Id, stream id and stream database id go through the update methods, so an
                    // unchanged value queues nothing.
                    updateId((Uri) newValue);
                    break;
                case PARTICIPANTS:
                    synchronized(attributeLock) {
                        // The list is replaced by a copy of the incoming one, and both old and new
                        // lists are recorded as copies, so an UPDATE is queued even when the
                        // contents match.
                        List<ConversationParticipantImpl> currentParticipants = new LinkedList<ConversationParticipantImpl>(mParticipants);
                        mParticipants = new LinkedList<ConversationParticipantImpl>((List<ConversationParticipantImpl>) newValue);
                        addChange(new Change(Change.ChangeType.UPDATE, this, Attribute.PARTICIPANTS.toString(), currentParticipants, new LinkedList<ConversationParticipantImpl>(mParticipants)));
                    }
                    break;
                case STREAM_DB_ID:
                    updateStreamDatabaseId((Long) newValue);
                    break;
                case STREAM_ID:
                    updateStreamId((UUID) newValue);
                    break;
            }
        }
    }

    /**
     * Conversations are only equal if their local database ids are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ConversationImpl)) return false;
        ConversationImpl otherConversation = (ConversationImpl) obj;
        // Two distinct instances without a database id are never equal, whatever their other
        // fields hold.
        if (getDatabaseId() == null || otherConversation.getDatabaseId() == null) return false;
        return getDatabaseId().equals(otherConversation.getDatabaseId());
    }

    @Override
    public int hashCode() {
        Long databaseId = getDatabaseId();
        // Falls back to identity while no database id is set, in line with equals matching only
        // the same instance in that case.
        return databaseId == null ? System.identityHashCode(this) : databaseId.hashCode();
    }
}

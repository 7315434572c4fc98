package com.calroto.sdk.internal.messaging.models;

import android.net.Uri;
import android.os.Parcelable;

import com.calroto.sdk.internal.messaging.Change;
import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageImpl extends Message implements Changeable {

    /**
     * Canonical names of Message attributes
     */
    public static enum Attribute {
        MESSAGE_INDEX("messageIndex"),
        DELETED_AT("deletedAt"),
        EVENT_DB_ID("eventDbId"),
        ID("id"),
        IS_DRAFT("isDraft"),
        RECIPIENT_STATUS("recipientStatus"),
        SEQ("seq");
        final String mName;

        Attribute(String name) {
            mName = name;
        }

        public String toString() {
            return mName;
        }

        public static Attribute fromString(String name) {
            for (Attribute attribute : values()) {
                if (attribute.toString().equals(name)) return attribute;
            }
            return null;
        }
    }

    private final Object attributeLock = new Object();

    private Map<String, MessageRecipientImpl> mRecipients;
    private List<MessagePartImpl> mMessageParts;
    private Long mDatabaseId;
    private Long mEventDatabaseId;
    private Uri mId;
    private Integer mMessageIndex;
    private Date mDeletedAt;
    private Date mSentAt;
    private Date mReceivedAt;
    private boolean mIsDraft;

    private Integer mSeq;
    private Conversation mConversation;

    private boolean mIsNew;
    private String mSentByUserID;
    private ConcurrentLinkedQueue<Change> mChanges;

    private final Set<KeyedValueImpl> mMetadata = new LinkedHashSet<KeyedValueImpl>();
    private Map<String, Parcelable> mUserInfo;

    public MessageImpl(Uri id, Long databaseId, boolean isNew, boolean isDraft) {
        mSeq = null;
        mDatabaseId = null;
        mId = null;
        mMessageIndex = null;

        mId = id;
        mDatabaseId = databaseId;
        mChanges = new ConcurrentLinkedQueue<Change>();
        mRecipients = new HashMap<String, MessageRecipientImpl>();
        mIsNew = isNew;
        mIsDraft = isDraft;
        mMessageIndex = Integer.MAX_VALUE;

        if (isNew) {
            // Add default INSERT change
            addChange(new Change(Change.ChangeType.INSERT, this, null, null, null));
        }
    }

    @Override
    public Conversation getConversation() {
        synchronized (attributeLock) {
            return mConversation;
        }
    }

    /**
     * Returns the database ID of the message. Note: the ID may be null if the object has not been persisted into the local
     * database.
     * @return the Cursor database ID of the message.
     */
    public Long getDatabaseId() {
        synchronized (attributeLock) {
            return mDatabaseId;
        }
    }

    @Override
    public Date getDeletedAt() {
        synchronized (attributeLock) {
            return mDeletedAt;
        }
    }

    /**
     * Returns the Event DB ID of this message. This ID is a unique numeric id that can be compared to other Message Event
     * Database IDs to determine Message/Receipt/Delete ordering.
     * @return this message's event DB ID
     */
    public Long getEventDatabaseId() {
        synchronized (attributeLock) {
            if (mEventDatabaseId == null) return null;
            return new Long(mEventDatabaseId);
        }
    }

    /**
     * Returns the globally unique identifier for the message.
     * @return the globally unique identifier for this message.
     */
    @Override
    public Uri getId() {
        synchronized (attributeLock) {
            return mId;
        }
    }

    /**
     * @return the message index within it conversation, or null if unknown
     */
    @Override
    public Integer getIndex() {
        synchronized (attributeLock) {
            return mMessageIndex;
        }
    }

    @Override
    public List<MessagePart> getMessageParts() {
        synchronized (attributeLock) {
            if (mMessageParts == null) return null;
            return new LinkedList<MessagePart>(mMessageParts);
        }
    }

    public Set<KeyedValueImpl> getMetadata() {
        synchronized (attributeLock) {
            return mMetadata;
        }
    }

    /**
     * Retrieve the MessageRecipient database objects for this message.
     * @return the map of MessageRecipient database objects for this message, keyed by user ID.
     */
    public Map<String, MessageRecipientImpl> getRecipientImpls() {
        return mRecipients;
    }

    @Override
    public Map<String, RecipientStatus> getRecipientStatus() {
        final Map<String, RecipientStatus> status;
        synchronized (attributeLock) {
            status = new HashMap<String, RecipientStatus>();
            for (String userId : mRecipients.keySet()) {
                status.put(userId, mRecipients.get(userId).getRecipientStatus());
            }
        }
        return status;
    }

    /**
     * Retrieves the status of the given userId.
     * @param userId
     * The user whose status you want to retrieve.
     * @return RecipientStatus for the given userId. null if the message is a draft since it has no state.
     * Returns PENDING if the message has no Seq since that means that its not been sent to the server.
     */
    @Override
    public RecipientStatus getRecipientStatus(String userId) {
        synchronized (attributeLock) {
            if (isDraft()) return null;
            if (getSeq() == null) return RecipientStatus.PENDING;
            MessageRecipientImpl recipient = mRecipients.get(userId);
            return recipient == null ? null : recipient.getRecipientStatus();
        }
    }

    @Override
    public String getSentByUserId() {
        synchronized (attributeLock) {
            return mSentByUserID;
        }
    }

    /**
     * Returns the sequence in which this message versus other messages it was sent with. Will return null if the message has not
     * yet been sent to the server.
     * @return the sequence in which this message versus other messages it was sent with.
     */
    public Integer getSeq() {
        synchronized (attributeLock) {
            return mSeq;
        }
    }

    public Map<String, Parcelable> getUserInfo() {
        synchronized (attributeLock) {
            return mUserInfo;
        }
    }

    @Override
    public boolean isDeleted() {
        synchronized (attributeLock) {
            return getDeletedAt() != null;
        }
    }

    /**
     * @return true once the service has given the message its sequence
     */
    @Override
    public boolean isSent() {
        return getSeq() != null;
    }

    @Override
    public Date getSentAt() {
        synchronized (attributeLock) {
            return mSentAt;
        }
    }

    @Override
    public Date getReceivedAt() {
        synchronized (attributeLock) {
            return mReceivedAt;
        }
    }

    public boolean isDraft() {
        synchronized (attributeLock) {
            return mIsDraft;
        }
    }

    @Override
    public boolean isNew() {
        synchronized (attributeLock) {
            return mIsNew;
        }
    }

    /**
     * Returns true if the message is not a draft or deleted and has not yet been sent.
     * @return true if message is still pending send.
     */
    public boolean isPending() {
        synchronized (attributeLock) {
            return !isDraft() && !isDeleted() && getSeq() == null;
        }
    }

    /**
     * Sets the conversation of the message. Note that this method sets the conversation without performing controller
     * operations or updating the database with the conversation association.
     * @param conversation
     */
    public void setConversation(Conversation conversation) {
        synchronized (attributeLock) {
            this.mConversation = conversation;
        }
    }

    /**
     * Sets the database ID.
     * @param databaseId Database ID.
     */
    public void setDatabaseId(Long databaseId) {
        synchronized (attributeLock) {
            this.mDatabaseId = databaseId;
        }
    }

    @Override
    public void setDeletedAt(Date deletedAt) {
        synchronized (attributeLock) {
            this.mDeletedAt = deletedAt;
        }
    }

    /**
     * Marks the message as a draft. Note that this should be used with caution as it may be marked as a draft without
     * addressing the other sideEffects of the message (such as dispatching any provided parts).
     * @param draft sets the message as a draft if true, as a normal message if false.
     */
    public void setDraft(boolean draft) {
        synchronized (attributeLock) {
            this.mIsDraft = draft;
        }
    }

    public void setEventDatabaseId(Long eventDatabaseId) {
        synchronized (attributeLock) {
            if (mEventDatabaseId != null) throw new IllegalStateException("setEventDatabaseId Event Database ID already set " +
                    "(" + mEventDatabaseId + "/" + eventDatabaseId + ")");
            mEventDatabaseId = new Long(eventDatabaseId);
        }
    }

    /**
     * Set the globally unique object identifier.
     * @param id
     */
    @Override
    public void setId(Uri id) {
        synchronized (attributeLock) {
            this.mId = id;
        }
    }

    public void setMessageIndex(Integer messageIndex) {
        synchronized (attributeLock) {
            this.mMessageIndex = messageIndex;
        }
    }

    public void setMessageParts(List<MessagePartImpl> messageParts) {
        synchronized (attributeLock) {
            this.mMessageParts = messageParts;
        }
    }

    public void addMetadata(KeyedValueImpl metadata) {
        synchronized (attributeLock) {
            this.mMetadata.add(metadata);
        }
    }

    @Override
    public void setPersisted() {
        synchronized (attributeLock) {
            mIsNew = false;
        }
    }

    public void setSentAt(Date sentAt) {
        synchronized (attributeLock) {
            this.mSentAt = sentAt;
        }
    }

    public void setReceivedAt(Date receivedAt) {
        synchronized (attributeLock) {
            this.mReceivedAt = receivedAt;
        }
    }

    public void setSentByUserId(String id) {
        synchronized (attributeLock) {
            this.mSentByUserID = id;
        }
    }

    /**
     * Sets the sequence in which this message versus other messages it was sent with.
     * @param seq the sequence in which this message versus other messages it was sent with.
     */
    public void setSeq(Integer seq) {
        synchronized (attributeLock) {
            this.mSeq = seq;
        }
    }

    /**
     * Set the recipient status for a message object
     * @param messageRecipient
     */
    public void setRecipientStatus(MessageRecipientImpl messageRecipient) {
        synchronized (attributeLock) {
            mRecipients.put(messageRecipient.getUserId(), messageRecipient);
        }
    }

    public void setRecipientStatuses(Map<String, MessageRecipientImpl> recipientStatus) {
        synchronized (attributeLock) {
            this.mRecipients = recipientStatus;
        }
    }

    public void setUserInfo(Map<String, Parcelable> userInfo) {
        synchronized (attributeLock) {
            mUserInfo = userInfo;
        }
    }

    /**
     * Called to update the deleted date of the specified message. This also generates the correct change events for a message
     * deletion.
     */
    @Override
    public void updateDeletedAt(Date deletedAt) {
        synchronized (attributeLock) {
            Date oldDeletedAt = getDeletedAt();
            if (isDeleted() || !Change.isChanged(oldDeletedAt, deletedAt)) return;
            setDeletedAt(deletedAt);
            addUpdateChange(Attribute.DELETED_AT, oldDeletedAt, deletedAt);
            if (deletedAt != null) addChange(new Change(Change.ChangeType.DELETE, this, null, null, null));
        }
    }

    public void updateDraft(boolean draft) {
        synchronized (attributeLock) {
            boolean oldValue = isDraft();
            if (!Change.isChanged(oldValue, draft)) return;
            setDraft(draft);
            addUpdateChange(Attribute.IS_DRAFT, oldValue, draft);
        }
    }

    public void updateEventDatabaseId(Long eventDatabaseId) {
        synchronized (attributeLock) {
            if (eventDatabaseId == null)
                throw new IllegalArgumentException("Updating message event database ID to null");
            if (mEventDatabaseId != null) throw new IllegalStateException("updateEventDatabaseId Event Database ID already set " +
                    "(" + mEventDatabaseId + "/" + eventDatabaseId + ")");
            Long oldValue = getEventDatabaseId();
            if (!Change.isChanged(oldValue, eventDatabaseId)) return;
            setEventDatabaseId(eventDatabaseId);
            addUpdateChange(Attribute.EVENT_DB_ID, oldValue, eventDatabaseId);
        }
    }

    @Override
    public void updateId(Uri id) {
        synchronized (attributeLock) {
            Uri oldValue = getId();
            if (!Change.isChanged(oldValue, id)) return;
            setId(id);
            addUpdateChange(Attribute.ID, oldValue, id);
        }
    }

    public void updateMessageIndex(Integer messageIndex) {
        synchronized (attributeLock) {
            Integer oldIndex = getIndex();
            if (!Change.isChanged(oldIndex, messageIndex)) return;
            setMessageIndex(messageIndex);
            addUpdateChange(Attribute.MESSAGE_INDEX, oldIndex, messageIndex);
        }
    }

    /**
     * Overwrite all of the recipient status objects for this message
     * @param recipientStatus
     */
    public void updateRecipientStatus(Map<String, MessageRecipientImpl> recipientStatus) {
        synchronized (attributeLock) {
            Object oldValue = new HashMap<String, MessageRecipientImpl>(mRecipients);
            if (!Change.isChanged(oldValue, recipientStatus)) return;
            setRecipientStatuses(recipientStatus);
            addUpdateChange(Attribute.RECIPIENT_STATUS, oldValue, recipientStatus);
        }
    }

    /**
     * Updates the recipient status of the given user for this message.
     * @param user
     * @param state
     */
    public void updateRecipientStatus(final String user, final RecipientStatus state, final Integer eventId) {
        synchronized (attributeLock) {
        Map<String, MessageRecipientImpl> oldRecipients = new HashMap<String, MessageRecipientImpl>(mRecipients);
        Map<String, MessageRecipientImpl> newRecipients = new HashMap<String, MessageRecipientImpl>(oldRecipients);

        // Determine if this is a change
        boolean isChanged = true;
        if (oldRecipients.get(user) != null) {
            RecipientStatus oldStatus = newRecipients.get(user).getRecipientStatus();
            if (oldStatus == state) isChanged = false;
        }

        // Apply the change to our copy and definitively
        MessageRecipientImpl recipient = new MessageRecipientImpl(null, getDatabaseId(), user, state,
                eventId);
        newRecipients.put(user, recipient);
        mRecipients.put(user, recipient);

        if (isChanged) addUpdateChange(Attribute.RECIPIENT_STATUS, oldRecipients, newRecipients);
        }
    }

    /**
     * @param seq
     *            The new sequence of this message
     */
    public void updateSeq(Integer seq) {
        synchronized (attributeLock) {
            Integer oldValue = getSeq();
            if (!Change.isChanged(oldValue, seq)) return;
            setSeq(seq);
            addUpdateChange(Attribute.SEQ, oldValue, seq);
        }
    }

    public void addChange(Change change) {
        mChanges.add(change);
    }

    private void addUpdateChange(final Attribute attribute, final Object oldValue, final Object newValue) {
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
    public void applyChange(final Change change) {
        if (change.getAttributeName() == null) {
            // No attribute: global change type
            switch (change.getChangeType()) {
                case INSERT: // Convert global INSERT to attributal INSERT
                    addChange(new Change(Change.ChangeType.INSERT, this, null, null, null));
                    break;
                case UPDATE:
                    throw new IllegalArgumentException("Cannot UPDATE without an attribute");
                case DELETE: // Update deletedAt date, and possibly convert global DELETE to attributal DELETE
                    if (getDeletedAt() == null) updateDeletedAt(new Date());
                    else addChange(new Change(Change.ChangeType.DELETE, this, null, null, null));
                    break;
            }
            return;
        }

        if (!change.getChangeType().equals(Change.ChangeType.UPDATE)) {
            throw new IllegalArgumentException("Cannot " + change.getChangeType() + " attributes: " + change.getAttributeName());
        }
        Attribute attributeName = Attribute.fromString(change.getAttributeName());
        Object value = change.getNewValue();
        switch (attributeName) {
            case DELETED_AT:
                Date oldDeletedAt = getDeletedAt();
                setDeletedAt((Date) value);
                addUpdateChange(Attribute.DELETED_AT, oldDeletedAt, value);
                break;
            case EVENT_DB_ID:
                updateEventDatabaseId((Long) value);
                break;
            case ID:
                updateId((Uri) value);
                break;
            case IS_DRAFT:
                updateDraft((Boolean) value);
                break;
            case MESSAGE_INDEX:
                updateMessageIndex((Integer) value);
                break;
            case RECIPIENT_STATUS:
                updateRecipientStatus((Map<String, MessageRecipientImpl>) value);
                break;
            case SEQ:
                updateSeq((Integer) value);
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MessageImpl)) return false;
        MessageImpl other = (MessageImpl) o;
        if (getDatabaseId() == null || other.getDatabaseId() == null) return false;
        return getDatabaseId().equals(other.getDatabaseId());
    }

    @Override
    public int hashCode() {
        Long databaseId = getDatabaseId();
        return databaseId == null ? System.identityHashCode(this) : databaseId.hashCode();
    }

    public int compareTo(Message message) {
        MessageImpl otherMessageImpl = (MessageImpl) message;
        if (getIndex().equals(Integer.MAX_VALUE) && otherMessageImpl.getIndex().equals(Integer.MAX_VALUE)) {
            return getDatabaseId().compareTo(otherMessageImpl.getDatabaseId());
        }
        return getIndex().compareTo(otherMessageImpl.getIndex());
    }
}

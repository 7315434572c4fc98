/*
 * Models one conversation as a set of locked fields plus a queue of ConversationChange records
 * that lists every edit made through the update, participant-change, applyChange and recordChange
 * paths. Plain setters and addParticipants/removeParticipants change state without queueing
 * anything. The update paths compare the old and new value, store the new one and enqueue an
 * UPDATE for the matching ConversationAttribute; deleting also enqueues derived IS_DELETED and
 * DELETE entries. applyChange replays an incoming change into the same paths, while recordChange
 * copies one in with this object as its source. Callers drain the queue through getChanges and
 * reset it with clearChanges.
 */
package com.calroto.sdk.internal.conversation;

import android.net.Uri;

import com.calroto.sdk.LayerChange;
import com.calroto.sdk.internal.changes.AttributeDef;
import com.calroto.sdk.internal.changes.AttributeFilter;
import com.calroto.sdk.internal.changes.ChangeSource;
import com.calroto.sdk.internal.changes.ConversationChange;
import com.calroto.sdk.messaging.Conversation;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ConversationImpl extends Conversation implements ChangeSource {

    /**
     * Guards every mutable field except the change queue. Java monitors are reentrant, so the
     * update methods can call the synchronized getters and setters while already holding this
     * lock.
     */
    private final Object                    lock = new Object();
    /**
     * Thread-safe queue, so addChange and clearChanges run without taking the lock. Entries keep
     * insertion order, which lets a DELETED_AT update be followed directly by its IS_DELETED
     * update.
     */
    private ConcurrentLinkedQueue<ConversationChange>       changes;
    private Long                            databaseId;
    private Uri                             id = null;
    private Long                            streamDatabaseId;
    private UUID                            streamId;
    private Date                            lastMessageDate;
    private Date                            firstMessageDate;
    private Date                            deletedAt;
    /**
     * Holds participant entries in insertion order. Duplicates are kept out only by the contains
     * checks in the add methods; the PARTICIPANTS branch of applyChange replaces the whole list.
     */
    private List<Participant>               participants = new LinkedList<Participant>();

    /**
     * Names each trackable attribute and the filter used to match it; DELETED_AT, STREAM_DB_ID and
     * STREAM_ID carry a null filter.
     */
    public enum ConversationAttribute implements AttributeDef {
        DELETED_AT("deletedAt", null),
        FIRST_MESSAGE_DATE("firstMessageDate", new AttributeFilter.EqualityFilter()),
        ID("id", new AttributeFilter.EqualityFilter()),
        IS_DELETED("isDeleted", new AttributeFilter.EqualityFilter()),
        LAST_MESSAGE_DATE("lastMessageDate", new AttributeFilter.EqualityFilter()),
        PARTICIPANTS("participants", new AttributeFilter.ListFilter()),
        STREAM_DB_ID("streamDbId", null),
        STREAM_ID("streamId", null);

        final String name;
        final AttributeFilter filter;

        /**
         * Returns a fresh copy of values(), so a caller that edits the array cannot alter what
         * other callers see.
         */
        public static ConversationAttribute[] allValues() {
            return (ConversationAttribute[]) values().clone();
        }

        /**
         * Yields the camel-case name rather than the constant name, for example "deletedAt" for
         * DELETED_AT, which is what appears in the applyChange error message.
         */
        @Override
        public final String toString() {
            return this.name;
        }

        @Override
        public final String getName() {
            return this.name;
        }

        @Override
        public final AttributeFilter getFilter() {
            return this.filter;
        }

        private ConversationAttribute(String name, AttributeFilter filter) {
            this.name = name;
            this.filter = filter;
        }
    }

    /**
     * A null databaseId means the row does not exist yet, so one INSERT change is queued at once;
     * passing a known id queues nothing.
     */
    public ConversationImpl(Uri id, Long databaseId) {
        this.id = id;
        this.databaseId = databaseId;
        this.changes = new ConcurrentLinkedQueue<ConversationChange>();

        /* If we're creating this in the database, make sure there's an INSERT change */
        if (this.databaseId == null) {
            addChange(new ConversationChange(LayerChange.Type.INSERT, this, null, null, null));
        }
    }

    public final Long getDatabaseId() {
        synchronized (this.lock) {
            return this.databaseId;
        }
    }

    @Override
    public final Date getDeletedAt() {
        synchronized (this.lock) {
            return this.deletedAt;
        }
    }

    @Override
    public final Date getFirstMessageDate() {
        synchronized (this.lock) {
            return this.firstMessageDate;
        }
    }

    @Override
    public final Uri getId() {
        synchronized (this.lock) {
            return this.id;
        }
    }

    @Override
    public final Date getLastMessageDate() {
        synchronized (this.lock) {
            return this.lastMessageDate;
        }
    }

    private UUID getStreamId() {
        synchronized (this.lock) {
            return this.streamId;
        }
    }

    /**
     * Builds a new list of member IDs on every call, so callers may change the result freely; an
     * empty participant list gives an empty list.
     */
    @Override
    public final List<String> getParticipants() {
        synchronized (this.lock) {
            List<String> retVal = new LinkedList<String>();
            for (Participant participant : this.participants) {
                retVal.add(participant.getMemberId());
            }
            return retVal;
        }
    }

    /**
     * Returns the live internal list, not a copy, so edits made through it change this
     * conversation without taking the lock or queueing a change.
     */
    public final List<Participant> getParticipantEntries() {
        synchronized (this.lock) {
            return this.participants;
        }
    }

    public final Long getStreamDatabaseId() {
        synchronized (this.lock) {
            return this.streamDatabaseId;
        }
    }

    /**
     * True until setDatabaseId stores a non-null id.
     */
    @Override
    public final boolean isNew() {
        synchronized (this.lock) {
            return (this.getDatabaseId() == null);
        }
    }

    @Override
    public final boolean isDeleted() {
        synchronized (this.lock) {
            return (this.getDeletedAt() != null);
        }
    }

    /**
     * Adds each entry that contains() does not already find, queueing no change. For example,
     * current [A] plus [A, B] gives [A, B].
     */
    public final void addParticipants(List<Participant> participants) {
        synchronized (this.lock) {
            for (Participant participant : participants) {
                if (!this.participants.contains(participant)) {
                    this.participants.add(participant);
                }
            }
        }
    }

    /**
     * List.remove drops only the first matching entry per input item, and entries that are not
     * present are skipped silently; no change is queued.
     */
    public final void removeParticipants(List<Participant> participants) {
        synchronized (this.lock) {
            for (Participant participant : participants) {
                this.participants.remove(participant);
            }
        }
    }

    public final void setDatabaseId(Long id) {
        synchronized (this.lock) {
            this.databaseId = id;
        }
    }

    @Override
    public final void setDeletedAt(Date deletedAt) {
        synchronized (this.lock) {
            this.deletedAt = deletedAt;
        }
    }

    public final void setId(Uri id) {
        synchronized (this.lock) {
            this.id = id;
        }
    }

    public final void setStreamDatabaseId(Long streamDatabaseId) {
        synchronized (this.lock) {
            this.streamDatabaseId = streamDatabaseId;
        }
    }

    public final void setStreamId(UUID streamId) {
        synchronized (this.lock) {
            this.streamId = streamId;
        }
    }

    /**
     * When it acts, it queues up to three changes in order: DELETED_AT with the old and new dates,
     * IS_DELETED with both as booleans (null becomes false), then DELETE if the new date is
     * non-null.
     */
    @Override
    public final void updateDeletedAt(Date deletedAt) {
        synchronized (this.lock) {
            Date oldDeletedAt = this.getDeletedAt();
            if (!this.isDeleted() && ConversationChange.areEqual(oldDeletedAt, deletedAt)) {
                this.setDeletedAt(deletedAt);
                this.addUpdate(ConversationAttribute.DELETED_AT, oldDeletedAt, deletedAt);
                this.addUpdate(ConversationAttribute.IS_DELETED,
                        oldDeletedAt != null, deletedAt != null);
                if (deletedAt != null) {
                    this.addChange(new ConversationChange(LayerChange.Type.DELETE, this, null, null, null));
                }
            }
        }
    }

    /**
     * Same compare-then-record pattern as the other update methods: only when
     * ConversationChange.areEqual holds is the field set and one UPDATE for the attribute queued;
     * otherwise nothing happens.
     */
    public final void updateId(Uri conversationId) {
        synchronized (this.lock) {
            Uri oldValue = this.getId();
            if (ConversationChange.areEqual(oldValue, conversationId)) {
                this.setId(conversationId);
                this.addUpdate(ConversationAttribute.ID, oldValue, conversationId);
            }
        }
    }

    public final void updateStreamDatabaseId(Long streamDatabaseId) {
        synchronized (this.lock) {
            Long oldValue = this.getStreamDatabaseId();
            if (ConversationChange.areEqual(oldValue, streamDatabaseId)) {
                this.setStreamDatabaseId(streamDatabaseId);
                this.addUpdate(ConversationAttribute.STREAM_DB_ID, oldValue, streamDatabaseId);
            }
        }
    }

    public final void updateStreamId(UUID uuid) {
        synchronized (this.lock) {
            UUID oldValue = this.getStreamId();
            if (ConversationChange.areEqual(oldValue, uuid)) {
                this.setStreamId(uuid);
                this.addUpdate(ConversationAttribute.STREAM_ID, oldValue, uuid);
            }
        }
    }

    /**
     * Adds the given `participants` to this Conversation such that {@link #getParticipants()} will
     * contain them.
     *
     * Generates a {@link ConversationAttribute#PARTICIPANTS} update if `participants` contains a
     * member ID that is not currently in {@link #getParticipants}.
     *
     * @param participants         Non-null of participants to append to the existing ones.
     */
    public final void addParticipantChanges(List<Participant> participants) {
        synchronized (this.lock) {
            // Snapshots the list before editing, so the queued UPDATE carries both the before and
            // after participant lists.
            List<Participant> oldParticipants = new LinkedList<Participant>(this.participants);
            List<Participant> newParticipants = new LinkedList<Participant>(oldParticipants);

            boolean updated = false;
            for (Participant participant : participants) {
                // Checking newParticipants rather than the input makes repeated input entries
                // count once. For example, current [A] with input [B, B, A] gives [A, B] and
                // queues one update from [A] to [A, B].
                if (!newParticipants.contains(participant)) {
                    newParticipants.add(participant);
                    this.participants.add(participant);
                    updated = true;
                }
            }

            if (updated) {
                this.addUpdate(ConversationAttribute.PARTICIPANTS, oldParticipants, newParticipants);
            }
        }
    }

    /**
     * Removes the given `participants` from this Conversation such that {@link #getParticipants()}
     * will no longer contain them.
     *
     * Generates a {@link ConversationAttribute#PARTICIPANTS} update if {@link #getParticipants()}
     * contains a member ID that is in `participants`.
     *
     * @param participants         Non-null of participants to remove from existing ones.
     */
    public final void removeParticipantChanges(List<Participant> participants) {
        synchronized (this.lock) {
            List<Participant> oldParticipants = new LinkedList<Participant>(this.participants);
            List<Participant> newParticipants = new LinkedList<Participant>(oldParticipants);

            boolean updated = false;
            for (Participant participant : participants) {
                // Input entries that are not present leave updated false. For example, current [A,
                // B] with input [B, C] gives [A] and queues one update from [A, B] to [A]; input
                // [C] alone queues nothing.
                if (newParticipants.contains(participant)) {
                    newParticipants.remove(participant);
                    this.participants.remove(participant);
                    updated = true;
                }
            }

            if (updated) {
                this.addUpdate(ConversationAttribute.PARTICIPANTS, oldParticipants, newParticipants);
            }
        }
    }

    /**
     * Every queued entry goes through here, relying on the queue's own thread safety rather than
     * on lock.
     */
    private void addChange(ConversationChange change) {
        this.changes.add(change);
    }

    private void addUpdate(ConversationAttribute attribute, Object oldValue, Object newValue) {
        this.addChange(new ConversationChange(LayerChange.Type.UPDATE, this, attribute, oldValue, newValue));
    }

    /**
     * Returns the live queue, so polling it removes entries from this conversation.
     */
    @Override
    public final Queue<ConversationChange> getChanges() {
        return this.changes;
    }

    public final void clearChanges() {
        this.changes.clear();
    }

    /**
     * Replays a change from elsewhere onto this object; each applied change also re-enters the
     * queue with this object as its source. The method itself holds no lock; only some branches
     * synchronize.
     */
    @Override
    public final void applyChange(ConversationChange change) {
        ConversationAttribute attribute = (ConversationAttribute)change.getAttribute();
        // Attribute-less changes are whole-object events. An INSERT is re-queued as is. A DELETE
        // stamps deletedAt with the current time if none is set, and otherwise only re-queues the
        // DELETE.
        if (attribute == null) {
            switch (change.getChangeType()) {
                case INSERT:
                    this.addChange(new ConversationChange(LayerChange.Type.INSERT, this, null, null, null));
                    break;
                case UPDATE:
                    throw new IllegalArgumentException("Cannot UPDATE without an attribute");
                case DELETE:
                    if (this.getDeletedAt() == null) {
                        this.updateDeletedAt(new Date());
                    } else {
                        this.addChange(new ConversationChange(LayerChange.Type.DELETE, this, null, null, null));
                    }
                    break;
            }
            return;
        }

        // Only updates for attribute-specific changes
        if (!change.getChangeType().equals(LayerChange.Type.UPDATE)) {
            // For example, a DELETE carrying attribute ID throws with the message "Cannot DELETE
            // attributes: id".
            throw new IllegalArgumentException("Cannot " + change.getChangeType() + " attributes: " + attribute);
        }

        Object newValue = change.getNewValue();
        switch (attribute) {
            case DELETED_AT:
                Date newDeletedAt = (Date) newValue;
                Date oldDeletedAt = this.getDeletedAt();
                if (ConversationChange.areEqual(oldDeletedAt, newDeletedAt)) {
                    this.setDeletedAt(newDeletedAt);
                    this.addUpdate(ConversationAttribute.DELETED_AT, oldDeletedAt, newDeletedAt);
                    this.addUpdate(ConversationAttribute.IS_DELETED,
                            oldDeletedAt != null, newDeletedAt != null);
                }
                break;
            case FIRST_MESSAGE_DATE:
                Date firstMessageDate = (Date)newValue;
                synchronized (this.lock) {
                    Date oldFirstMessageDate = this.getFirstMessageDate();
                    if (ConversationChange.areEqual(oldFirstMessageDate, firstMessageDate)) {
                        this.firstMessageDate = firstMessageDate;
                        this.addUpdate(ConversationAttribute.FIRST_MESSAGE_DATE, oldFirstMessageDate, firstMessageDate);
                    }
                }
                break;
            case ID:
                this.updateId((Uri)newValue);
                break;
            case IS_DELETED:
                // Ignored.
                break;
            case LAST_MESSAGE_DATE:
                Date lastMessageDate = (Date)newValue;
                synchronized (this.lock) {
                    Date oldLastMessageDate = this.getLastMessageDate();
                    if (ConversationChange.areEqual(oldLastMessageDate, lastMessageDate)) {
                        this.lastMessageDate = lastMessageDate;
                        this.addUpdate(ConversationAttribute.LAST_MESSAGE_DATE, oldLastMessageDate, lastMessageDate);
                    }
                }
                break;
            case PARTICIPANTS:
                // Replaces the whole list with the incoming object through an unchecked cast, and
                // queues the UPDATE without the containment checks used by addParticipantChanges.
                synchronized (this.lock) {
                    List<Participant> oldParticipants = this.getParticipantEntries();
                    this.participants = (List<Participant>)newValue;
                    this.addChange(new ConversationChange(LayerChange.Type.UPDATE, this, ConversationAttribute.PARTICIPANTS, oldParticipants, participants));
                }
                break;
            case STREAM_DB_ID:
                this.updateStreamDatabaseId((Long)newValue);
                break;
            case STREAM_ID:
                this.updateStreamId((UUID)newValue);
                break;
        }
    }

    /**
     * Copies the change verbatim, rebinding its source to this object, without touching any field.
     * An UPDATE of DELETED_AT also queues IS_DELETED; for example, old null and new date gives
     * false to true.
     */
    @Override
    public final void recordChange(ConversationChange change) {
        this.addChange(new ConversationChange(change.getChangeType(), this, change.getAttribute(), change.getOldValue(), change.getNewValue()));
        if (!change.getChangeType().equals(LayerChange.Type.UPDATE)) {
            return;
        }
        // Switching on a null enum throws NullPointerException, so an UPDATE passed in here must
        // carry an attribute.
        switch ((ConversationAttribute) change.getAttribute()) {
            case DELETED_AT:
                this.addChange(new ConversationChange(LayerChange.Type.UPDATE, this, ConversationAttribute.IS_DELETED, change.getOldValue() != null, change.getNewValue() != null));
                break;
        }
    }

    /**
     * Identity comes only from databaseId. Two objects are equal only when both have a non-null id
     * and the ids match, so an unsaved conversation is not equal even to itself.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ConversationImpl)) {
            return false;
        }
        ConversationImpl thatConvo = (ConversationImpl) obj;

        if (this.getDatabaseId() == null || thatConvo.getDatabaseId() == null) {
            return false;
        }
        return this.getDatabaseId().equals(thatConvo.getDatabaseId());
    }

    /**
     * Unsaved objects hash through the superclass, and saved ones by their id; the hash therefore
     * changes once setDatabaseId assigns an id.
     */
    @Override
    public final int hashCode() {
        if (this.getDatabaseId() == null) {
            return super.hashCode();
        }
        return getDatabaseId().hashCode();
    }

    /**
     * Starts unsaved, so the queue holds exactly one INSERT. Members are added through
     * addParticipants, which queues nothing. For example, ["a", "b"] gives two participants and
     * one queued change.
     */
    public static Conversation create(List<String> membersList) {
        ConversationImpl retVal = new ConversationImpl(null, null);
        List<Participant> participants = new LinkedList<Participant>();
        for (String userId : membersList) {
            participants.add(new Participant(userId));
        }
        retVal.addParticipants(participants);
        return retVal;
    }
}

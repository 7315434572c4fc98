package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.LayerProgressListener;
import com.calroto.sdk.listeners.LayerTypingIndicatorListener;
import com.calroto.sdk.query.Queryable;

import java.util.Arrays;
import java.util.List;

/**
 * Conversations contain Participants and Messages
 */
public abstract class Conversation implements LayerObject, Queryable {
    /**
     * HistoricSyncStatus represents the state of this Conversation's historic Message sync.
     */
    public enum HistoricSyncStatus {
        /**
         * This Conversation has historic Messages available to sync.
         *
         * @see Conversation#syncMoreHistoricMessages(int)
         */
        MORE_AVAILABLE(0),
        /**
         * A historic Message sync is pending.
         */
        SYNC_PENDING(1),
        /**
         * No more historic Messages are available to sync.
         */
        NO_MORE_AVAILABLE(2),
        /**
         * The historic sync status of this Conversation cannot be determined.
         */
        INVALID(3),;

        /**
         * Stable int code used by getValue and fromValue; codes must stay unique or fromValue
         * returns the first match.
         */
        private final int value;

        HistoricSyncStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the HistoricSyncStatus for the given int value, or null
         *
         * @param value int value to find
         * @return HistoricSyncStatus for the given int value, or null
         */
        public static HistoricSyncStatus fromValue(int value) {
            // Linear scan over the four constants, whose codes run 0 to 3 in declaration order.
            for (HistoricSyncStatus type : HistoricSyncStatus.values()) {
                if (type.getValue() == value) return type;
            }
            // Unknown codes such as 4 or -1 give null, not INVALID, so callers must handle null.
            return null;
        }
    }

    /**
     * Conversation properties that can be queried.  The int flags mark equality (1), inclusion (2)
     * and relative (4) queries.
     */
    public enum Property implements Queryable.Property {
        /**
         * Flags are bit sets: 1 is equality only, 3 is equality plus inclusion (1|2), and 7 adds
         * relative (4). Keep these bits in step with the three is...Queryable methods below.
         */
        ID(true, 3),
        PARTICIPANTS(true, 3),
        CREATED_AT(true, 7),
        /**
         * LAST_MESSAGE allows equality and inclusion queries but cannot be used to sort.
         */
        LAST_MESSAGE(false, 3),
        HAS_UNREAD_MESSAGES(true, 1),
        LAST_MESSAGE_RECEIVED_AT(true, 7),
        LAST_MESSAGE_SENT_AT(true, 7),
        /**
         * IS_DISTINCT with flags 1 allows only equality queries and no sorting.
         */
        IS_DISTINCT(false, 1);

        private final boolean sortable;
        private final int flags;

        Property(boolean sortable, int flags) {
            this.sortable = sortable;
            this.flags = flags;
        }

        @Override
        public boolean isSortable() {
            return sortable;
        }

        @Override
        public boolean isEqualityQueryable() {
            // True for flags 1, 3 and 7, since all of them set bit 1.
            return (flags & 1) != 0;
        }

        @Override
        public boolean isRelativeQueryable() {
            // Only flags 7 set bit 4, so only the date properties allow relative queries.
            return (flags & 4) != 0;
        }

        @Override
        public boolean isInclusionQueryable() {
            // True for flags 3 and 7 but not for 1.
            return (flags & 2) != 0;
        }
    }

    /**
     * Get the ID for this Conversation.
     *
     * @return The ID for this Conversation
     */
    @Override
    public abstract Uri getId();

    /**
     * Get this Conversation's participants.
     *
     * @return This Conversation's participants
     */
    public abstract List<String> getParticipants();

    /**
     * Adds the given userIds as participants.
     *
     * @param userIds UserIDs to add as participants
     */
    public abstract void addParticipants(List<String> userIds);

    /**
     * Adds the given userIds as participants.
     *
     * @param userIds UserIDs to add as participants
     */
    public void addParticipants(String... userIds) {
        // Arrays.asList gives a fixed-size list view of the varargs array. No arguments pass an
        // empty list, and a null array throws NullPointerException.
        addParticipants(Arrays.asList(userIds));
    }

    /**
     * Removes the given userIds as participants.
     *
     * @param userIds List of users to remove
     */
    public abstract void removeParticipants(List<String> userIds);

    /**
     * Removes the given userIds as participants.
     *
     * @param userIds Users to remove
     */
    public void removeParticipants(String... userIds) {
        // Same wrapping as addParticipants(String...): no arguments pass an empty list.
        removeParticipants(Arrays.asList(userIds));
    }

    /**
     * Return the Metadata for this Conversation.
     *
     * @return Metadata for this Conversation
     */
    public abstract Metadata getMetadata();

    /**
     * Puts the given metadata into the existing Metadata.
     *
     * @param metadata Metadata to put
     * @param merge    Whether or not to merge the given value into an existing value for the same key
     */
    public abstract void putMetadata(Metadata metadata, boolean merge);

    /**
     * Puts a value into this Conversation's Metadata at the given key path.
     *
     * @param keyPath Key path to put the value at
     * @param value   Value to put
     */
    public abstract void putMetadataAtKeyPath(String keyPath, String value);

    /**
     * Removes a key and any related value from this Conversation's Metadata
     *
     * @param keyPath Key to remove
     */
    public abstract void removeMetadataAtKeyPath(String keyPath);

    /**
     * Returns true if this is a distinct Conversation.
     *
     * @return True if this is a distinct Conversation
     */
    public abstract boolean isDistinct();

    /**
     * Send the given Message.
     *
     * @param message Message to send
     */
    public abstract void send(Message message);

    /**
     * Send the given TypingIndicator.
     *
     * @param indicator The TypingIndicator to communicate to other participants.
     */
    public abstract void send(LayerTypingIndicatorListener.TypingIndicator indicator);

    /**
     * Send the given Message.
     * <p/>
     * The LayerProgressListener will be notified of progress sending the given Message parts.
     *
     * @param message          Message to send
     * @param progressListener Listener to observe Message part sending progress
     */
    public abstract void send(Message message, LayerProgressListener progressListener);

    /**
     * Get the amount of historic sync available for this Conversation.
     *
     * @return HistoricSyncStatus
     * @see HistoricSyncStatus
     */
    public abstract HistoricSyncStatus getHistoricSyncStatus();

    /**
     * Sync up to the given number of historic Messages.
     *
     * @param maxCount The maximum number of historic Messages to attempt to receive.
     * @see HistoricSyncStatus
     */
    public abstract void syncMoreHistoricMessages(int maxCount);

    /**
     * Sync from the earliest unread Message.
     */
    public abstract void syncFromEarliestUnreadMessage();

    /**
     * Sync all historic Messages.
     *
     * @see Conversation#syncMoreHistoricMessages(int)
     * @see HistoricSyncStatus
     */
    public abstract void syncAllHistoricMessages();

    /**
     * Get the number of unread Messages in this Conversation
     *
     * @return Count of unread Messages
     */
    public abstract Integer getTotalUnreadMessageCount();

    /**
     * Get the number of Messages in this Conversation
     *
     * @return Count of Messages
     */
    public abstract Integer getTotalMessageCount();

    /**
     * Get the most recent Message sent or received in this Conversation.
     *
     * @return Most recent Message sent or received in this conversation
     */
    public abstract Message getLastMessage();

    /**
     * Get whether delivery receipts are enabled for this Conversation.
     *
     * @return True if delivery receipts are enabled
     */
    public abstract boolean isDeliveryReceiptsEnabled();

    /**
     * Delete this Conversation
     *
     * @param deletionMode DeletionMode for this deletion
     */
    public abstract void delete(final LayerClient.DeletionMode deletionMode);

    /**
     * Has this Conversation been deleted?
     *
     * @return True if this Conversation has been deleted
     */
    public abstract boolean isDeleted();
}

package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.query.Queryable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Message within a Conversation, composed of one or more MessageParts.
 */
public abstract class Message implements LayerObject, Queryable {

    /**
     * Contains all MessagePart objects belonging to this Message.
     *
     * @return all message parts
     */
    public abstract List<MessagePart> getMessageParts();

    /**
     * Identifies who sent the message.
     *
     * @return sender user ID
     */
    public abstract String getSentByUserId();

    /**
     * Timestamp of when the Message was sent; null if not yet sent.
     *
     * @return The timestamp when sent or null if in the process of being sent
     */
    public abstract Date getSentAt();

    /**
     * Timestamp of when this Message was received at the authenticated user's device; null if it
     * has not yet been received.
     *
     * @return The timestamp when received or null if not received yet
     */
    public abstract Date getReceivedAt();

    /**
     * Position of this Message within its Conversation.
     *
     * @return the position of this Message
     */
    public abstract long getPosition();

    public abstract Conversation getConversation();

    /**
     * Returns true if the message has been sent
     *
     * @return true if the message has been sent
     */
    public abstract boolean isSent();

    /**
     * Returns true if the message has been deleted
     *
     * @return the message's deleted state
     */
    public abstract boolean isDeleted();

    /**
     * Returns a read receipt map for this Message.
     *
     * @return Map of recipient RecipientStatus keyed by user ID
     */
    public abstract Map<String, RecipientStatus> getRecipientStatus();

    /**
     * Returns the {@link RecipientStatus} for the given user ID.
     *
     * @param recipientId Recipient association with the desired {@link RecipientStatus}
     * @return RecipientStatus for the given user ID
     */
    public abstract RecipientStatus getRecipientStatus(String recipientId);

    /**
     * Deletes a Message.
     *
     * @param mode Deletion mode
     */
    public abstract void delete(LayerClient.DeletionMode mode);

    /**
     * Sets a custom metadata object on the Message.
     *
     * @param metadata Arbitrary metadata object
     */
    public abstract void setMetadata(Map<String, String> metadata);

    /**
     * Marks this Message as read by the authenticated user.
     */
    public abstract void markAsRead();


    @Override
    public abstract Uri getId();

    /**
     * Lists the message fields available for querying.
     * Query flags are bits: 1 equality, 2 inclusion, 4 relative.
     */
    public static enum Property implements Queryable.Property {

        /**
         * Query Predicate using Message.Property.ID inclusion followed by a list of Message IDs
         * will generate the same Messages in the result set as provided by the inclusion.
         */
        ID(false, 3),
        /**
         * POSITION is available for sorting.
         */
        POSITION(true, 7),
        /**
         * Query Predicate against CONVERSATION allows you to fetch the Messages in a single
         * Conversation.
         */
        CONVERSATION(false, 3),
        /**
         * Query Predicate using IS_SENT allows you to fetch all unsent Messages.
         */
        IS_SENT(true, 1),
        /**
         * Query Predicate based on SENT_AT allows you to fetch Messages that have been sent before
         * or after a given date/time.
         */
        SENT_AT(true, 7),
        /**
         * Query Predicate based on RECEIVED_AT allows you to fetch Messages that have been received
         * before or after a given date/time.
         */
        RECEIVED_AT(true, 7),
        /**
         * Query Predicate using SENT_BY_USER_ID allows you to fetch all Messages either sent by a
         * specific user or not sent by a specific user.
         */
        SENT_BY_USER_ID(false, 3),
        /**
         * Query Predicate using IS_UNREAD allows you to fetch all unread Messages.
         */
        IS_UNREAD(true, 1),
        /**
         * Query Predicate using PART_MIME_TYPE allows you to find messages that contain a message
         * part of the specified MIME type.
         */
        PART_MIME_TYPE(false, 3),
        /**
         * Query Predicate using PART_SIZE allows you to fetch Messages by the size in bytes of a
         * message part.
         */
        PART_SIZE(false, 7),
        /**
         * Query Predicate using PART_IS_TRANSFER_PENDING allows you to fetch all Messages with a
         * message part still waiting to begin uploading or downloading.
         */
        PART_IS_TRANSFER_PENDING(false, 1),
        /**
         * Query Predicate using PART_IS_TRANSFERRING allows you to fetch all Messages with a message
         * part currently in the process of uploading or downloading.
         */
        PART_IS_TRANSFERRING(false, 1),
        /**
         * Query Predicate using PART_ANY_TRANSFERS_COMPLETE allows you to fetch all Messages with
         * any completed message part transfer.
         */
        PART_ANY_TRANSFERS_COMPLETE(false, 1),
        /**
         * Query Predicate using PART_ALL_TRANSFERS_COMPLETE allows you to fetch all Messages whose
         * message part transfers are all complete.
         */
        PART_ALL_TRANSFERS_COMPLETE(false, 1);

        /**
         * Sortability is stored apart from the flags. PART_SIZE allows relative queries (7) yet is
         * not sortable.
         */
        private final boolean sortable;
        private final int queryFlags;

        private Property(boolean sortable, int queryByFlags) {
            this.sortable = sortable;
            this.queryFlags = queryByFlags;
        }

        @Override
        public final boolean isSortable() {
            return sortable;
        }

        @Override
        public final boolean isEqualityQueryable() {
            // Each check masks one bit, so with 3 the equality and inclusion checks are true and
            // the relative check is false.
            return 0 != (queryFlags & 1);
        }

        @Override
        public final boolean isRelativeQueryable() {
            return 0 != (queryFlags & 4);
        }

        @Override
        public final boolean isInclusionQueryable() {
            return 0 != (queryFlags & 2);
        }
    }

    /**
     * Identifies whether a message has been received and read by each participant of the associated
     * Conversation.
     */
    public static enum RecipientStatus {
        /**
         * Message has not been received by the user/participant
         */
        PENDING,
        /**
         * Message has been sent to the user/participant
         */
        SENT,
        /**
         * Message has been delivered to the user/participant
         */
        DELIVERED,
        /**
         * Message has been read by the user/participant
         */
        READ;
    }

    /**
     * Well known keys used by the SDK to insert reserved values into Message metadata.
     */
    public static enum ReservedMetadataKeys {
        /**
         * Substitute string to use as a push notification alert.
         */
        PushNotificationAlertMessageKey("layer-push-message"),
        /**
         * Name of the sound to use for the push notification.
         */
        PushNotificationSoundNameKey("layer-push-sound");

        final String key;

        private ReservedMetadataKeys(String key) {
            this.key = key;
        }

        /**
         * String representing this key.
         *
         * @return String representing this key
         */
        public final String getKey() {
            return key;
        }

        /**
         * Returns the wire key, so concatenating the constant yields "layer-push-message" rather
         * than the enum name.
         */
        @Override
        public final String toString() {
            return key;
        }
    }
}

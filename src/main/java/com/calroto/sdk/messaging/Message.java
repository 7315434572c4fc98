package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.internal.content.factory.MessageFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An immutable view of a Message.
 *
 * Messages belong to a Conversation and are made of MessageParts.
 */
abstract public class Message implements LayerObject {

    /**
     * Used by Messages to track Recipient status states.  Each state indicates a different
     * stage of delivery in a Message.
     */
    public enum RecipientStatus {
        /**
         * Declaration order follows delivery progress, so ordinal and compareTo rank a later stage
         * higher; reordering the constants changes that ranking.
         */
        PENDING, SENT, DELIVERED, READ
    }

    /**
     * Reserved keys used inside of Message Metadata.
     */
    public enum ReservedMetadataKeys {

        /**
         * A message formatted for display on the device when presenting push notifications.
         */
        PushNotificationAlertMessageKey("layer-push-message"),

        /**
         * The name of the sound to play when presenting push notifications.
         */
        PushNotificationSoundNameKey("layer-push-sound");

        /**
         * The metadata key string, visible within the package as well as through getKey.
         */
        final String key;

        private ReservedMetadataKeys(String publicName) {
            this.key = publicName;
        }

        /**
         * Returns the same value as toString().
         */
        public final String getKey() {
            return key;
        }

        /**
         * Returns the metadata key rather than the constant name, so string concatenation yields
         * "layer-push-message"; use name() for the constant name.
         */
        @Override
        public final String toString() {
            return key;
        }
    }

    /**
     * Returns a new Message instance for the provided Conversation.
     *
     * @param conversation The Conversation this Message belongs to.
     * @param messageParts The MessageParts in this Message.
     * @return a new Message instance.
     */
    public static Message newInstance(Conversation conversation, List<MessagePart> messageParts) {
        // Checks on the conversation and parts, including null or empty lists, are left to the
        // factory.
        return MessageFactory.create(conversation, messageParts);
    }

    /**
     * Returns a new Message instance for the provided Conversation.
     *
     * @param conversation The Conversation this Message belongs to.
     * @param messageParts The MessageParts in this Message.
     * @return a new Message instance.
     */
    public static Message newInstance(Conversation conversation, MessagePart... messageParts) {
        // Arrays.asList wraps the varargs array without copying it, giving a fixed-size list; both
        // overloads then reach the same factory call.
        return newInstance(conversation, Arrays.asList(messageParts));
    }

    /**
     * Returns the Message identifier.
     *
     * @return the Message identifier.
     */
    abstract public Uri getId();

    /**
     * Returns the index of this message within its conversation.
     *
     * @return the position of this message within the conversation
     */
    abstract public Integer getIndex();

    /**
     * Returns the Conversation this Message belongs to.
     *
     * @return the Conversation.
     */
    abstract public Conversation getConversation();

    /**
     * Returns the collection of MessageParts that comprise this Message.
     *
     * @return the collection of MessageParts.
     */
    abstract public List<MessagePart> getMessageParts();

    /**
     * @return true if the Message has been sent
     */
    public abstract boolean isSent();

    /**
     * Returns whether the Message has been deleted.
     *
     * @return true if the Message has been deleted.
     */
    abstract public boolean isDeleted();

    /**
     * Returns the sent at date.
     *
     * @return the sent at date.
     */
    abstract public Date getSentAt();

    /**
     * Returns the received at date.
     * @return the received at date.
     */
    abstract public Date getReceivedAt();

    /**
     * Returns the user ID of the sender.
     *
     * @return the sender's user ID
     */
    abstract public String getSentByUserId();

    /**
     * Returns the map of Recipient status, keyed on User ID.
     *
     * @return the map of Recipient statuses.
     */
    abstract public Map<String, RecipientStatus> getRecipientStatus();

    /**
     * Returns the status of the recipient with the specified user id
     *
     * @param recipient the user id to query
     *
     * @return the status of the recipient
     */
    abstract public RecipientStatus getRecipientStatus(String recipient);
}

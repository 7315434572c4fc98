package com.calroto.sdk.messaging;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * A Message corresponds to a message that can be sent to a Conversation.  It is composed
 * of multiple MessageParts, which contain all of the content of the message.
 */
public abstract class Message implements Comparable<Message> {

    /**
     * Gets the ID of this message
     *
     * @return ID of this message
     */
    public abstract Uri getId();

    /**
     * Gets the conversation this message belongs to
     *
     * @return Conversation this message belongs to
     */
    public abstract Conversation getConversation();

    /**
     * Gets the message parts of this message
     *
     * @return Message parts of this message
     */
    public abstract List<MessagePart> getMessageParts();

    /**
     * Gets the index of this message when compared to other messages in the same conversation.
     *
     * @return Index of this message
     */
    public abstract Integer getMessageIndex();

    /**
     * Gets the user ID of the user that sent this message
     *
     * @return User ID of the user that sent this message
     */
    public abstract String getSentByUserId();

    /**
     * Returns the status of this message for every participant of the conversation
     *
     * @return Status of this message for every participant of the conversation
     */
    public abstract Map<String, RecipientStatus> getRecipientStatus();

    /**
     * Returns the status of this message for a particular user ID
     *
     * @param userId User ID to get status for
     * @return Status of the message for a particular user ID
     */
    public abstract RecipientStatus getRecipientStatus(String userId);

    /**
     * Returns the pending state of this message
     *
     * @return Pending state of this message
     */
    public abstract boolean isPending();

    /**
     * Returns the deleted state of this message
     *
     * @return Deleted state of this message
     */
    public abstract boolean isDeleted();

    /**
     * Returns the draft state of this message
     *
     * @return Draft state of this message
     */
    public abstract boolean isDraft();

    /**
     * Status of the message with respect to the different participants:
     */
    public enum RecipientStatus {
        /**
         * Message is queued for sending
         */
        PENDING,

        /**
         * Message has been sent
         */
        SENT,

        /**
         * Message has been delivered to the participant's device
         */
        DELIVERED,

        /**
         * Message has been read by the participant
         */
        READ
    }
}

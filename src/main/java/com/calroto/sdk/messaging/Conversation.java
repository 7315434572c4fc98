package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.internal.content.factory.ConversationFactory;

import java.util.Arrays;
import java.util.List;

/**
 * An immutable view of a Conversation.
 */
abstract public class Conversation implements LayerObject {

    /**
     * Returns a Conversation object with the provided participants.
     *
     * @param participants the participants in the Conversation.
     * @return A Conversation instance.
     */
    public static Conversation newInstance(List<String> participants) {
        // Rules for participants, such as empty or duplicate entries, are left to the factory.
        return ConversationFactory.create(participants);
    }

    /**
     * Returns a Conversation object with the provided participants.
     *
     * @param participants participants in the Conversation
     * @return A Conversation instance.
     */
    public static Conversation newInstance(String... participants) {
        // Arrays.asList wraps the varargs array in a fixed-size list, and calling with no
        // arguments gives an empty list rather than null. It then takes the same path as the List
        // overload.
        return ConversationFactory.create(Arrays.asList(participants));
    }

    /**
     * Returns the Conversation identifier.
     *
     * @return Conversation identifier
     */
    abstract public Uri getId();

    /**
     * Returns the participants in the Conversation.
     * @return the participants in the Conversation
     */
    abstract public List<String> getParticipants();

    /**
     * Returns the latest Message in the Conversation.
     *
     * @return the last Message.
     */
    abstract public Message getLastMessage();

    /**
     * Returns true for a Conversation that has been deleted.
     *
     * @return true if the Conversation is deleted
     */
    abstract public boolean isDeleted();
}

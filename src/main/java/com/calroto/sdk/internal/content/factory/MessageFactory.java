/*
 * Builds an unsaved message in a conversation, with an optional list of parts attached in their
 * given order.
 */
package com.calroto.sdk.internal.content.factory;

import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;

import java.util.LinkedList;
import java.util.List;

/**
 * Makes new messages, which get their id and are stored when they are sent.
 */
public class MessageFactory {
    public static Message create(Conversation conversation, List<MessagePart> messageParts) {
        MessageImpl message = new MessageImpl(null, null, true, false);
        message.setConversation(conversation);
        // A null list leaves the message's parts unset, while an empty list sets an empty one.
        if (messageParts != null) {
            List<MessagePartImpl> parts = new LinkedList<MessagePartImpl>();
            for (MessagePart part : messageParts) {
                // Every part must be a MessagePartImpl; any other MessagePart implementation
                // throws ClassCastException at this cast.
                parts.add((MessagePartImpl) part);
            }
            message.setMessageParts(parts);
        }
        return message;
    }
}

/*
 * Builds an unsaved conversation from a list of user ids, wrapping each id as a participant and
 * handing the list to the conversation in the given order.
 */
package com.calroto.sdk.internal.content.factory;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.messaging.Conversation;

import java.util.LinkedList;
import java.util.List;

/**
 * Makes new conversations, which get their id and are stored when their first message is sent.
 */
public class ConversationFactory {
    public static Conversation create(List<String> participants) {
        ConversationImpl conversation = new ConversationImpl(null, null, true);
        List<ConversationParticipantImpl> participantImpls = new LinkedList<ConversationParticipantImpl>();
        // A null list throws NullPointerException here, and a null id throws
        // IllegalArgumentException from the participant constructor. Duplicate ids are kept as
        // separate entries in this list.
        for (String participant : participants) {
            participantImpls.add(new ConversationParticipantImpl(participant));
        }
        conversation.updateAddParticipantImpls(participantImpls);
        return conversation;
    }
}

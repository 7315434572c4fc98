/*
 * Declares reads and writes on stored conversations and messages: batch saves from Iterables,
 * lookups by UUID or Uri, Uri listings, and deletion-time updates that take a whole Conversation
 * or Message.
 */
package com.calroto.sdk.internal.persistence;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.List;
import java.util.UUID;

public interface ChangeablePersistence {
    void persistMessages(Iterable<Message> messages);

    void persistConversations(Iterable<Conversation> conversations);

    List<Uri> getMessageUrisForConversation(Long convoId);

    List<Uri> getConversationUrisWithParticipants(List<String> participants);

    ConversationImpl getConversation(UUID uuid);

    ConversationImpl getConversation(Uri convoId);

    /**
     * Unlike a conversation, a message looked up by UUID also needs an Integer sequence.
     */
    MessageImpl getMessage(UUID uuid, Integer seq);

    MessageImpl getMessage(Uri messageUri);

    List<Uri> getAllConversationUris();

    void updateConversationDeletedAt(Conversation mainConversation);

    void updateMessageDeletedAt(Message message);
}

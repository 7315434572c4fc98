/*
 * Renumbers the messages of each given conversation in the order persistence lists them and points
 * each conversation at its final message, then commits only the objects that changed in a single
 * batch. For every conversation id it walks the message URIs from EventPersistence and resolves
 * each one, and its conversation, through ChangeableCache.
 */
package com.calroto.sdk.internal.support;

import android.net.Uri;

import com.calroto.sdk.internal.changeable.Changeable;
import com.calroto.sdk.internal.changeable.ChangeableCache;
import com.calroto.sdk.internal.changeable.ChangeableTransaction;
import com.calroto.sdk.internal.changeable.model.Conversation;
import com.calroto.sdk.internal.changeable.model.Message;
import com.calroto.sdk.internal.persistence.EventPersistence;

import java.util.LinkedList;
import java.util.List;

public class ConversationIndexUpdater {
    private static final String tag = ConversationIndexUpdater.class.getSimpleName();

    /**
     * Synchronized on the class, so two calls cannot interleave their renumbering. Example: URIs
     * [a, b, c] give indexes 0, 1 and 2 and last message c, while an empty list leaves the last
     * message null.
     */
    public static synchronized void updateConversationIndexes(Iterable<Long> updatedConversationIds, EventPersistence eventPersistence, ChangeableCache changeableCache, ChangeableTransaction changeableTransaction) {
        List<Changeable> dirtyChangeables = new LinkedList<>();
        for (Long conversationId : updatedConversationIds) {
            Message lastMessage = null;
            int messageIndex = 0;
            for (Uri messageId : eventPersistence.getMessageUris(conversationId)) {
                Message message = changeableCache.getMessage(messageId);
                if (message == null) {
                    throw new IllegalArgumentException("URI resulted in null Message: " + messageId);
                }
                lastMessage = message;
                int i = messageIndex;
                messageIndex++;
                // A message is marked dirty only when its stored index differs, so a conversation
                // that is already in order produces no writes.
                if (!message.getIndex().equals(Integer.valueOf(i))) {
                    message.setIndex(Integer.valueOf(i));
                    dirtyChangeables.add(message);
                }
            }
            Conversation conversation = changeableCache.getConversation(eventPersistence.getConversationUri(conversationId));
            // Compared by reference, so the conversation is updated unless it already holds the
            // very instance the cache returned.
            if (conversation.getLastMessage() != lastMessage) {
                conversation.setLastMessage(lastMessage);
                dirtyChangeables.add(conversation);
            }
        }
        // Commit is called only when there is at least one changed object.
        if (!dirtyChangeables.isEmpty()) {
            changeableCache.commit(changeableTransaction, dirtyChangeables);
        }
    }
}

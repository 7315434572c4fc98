/*
 * Renumbers each listed conversation's messages so their indexes follow the URI order from
 * SyncDao, and points the conversation at its final message. Changed messages and conversations
 * from all conversations are gathered and written in one updateChangeables call on the given
 * transaction. The method is synchronized on the class, so calls never overlap.
 */
package com.calroto.sdk.internal.util;

import android.net.Uri;

import com.calroto.sdk.internal.changeable.Changeable;
import com.calroto.sdk.internal.changeable.ChangeableCache;
import com.calroto.sdk.internal.changeable.ChangeableTransaction;
import com.calroto.sdk.internal.changeable.model.Conversation;
import com.calroto.sdk.internal.changeable.model.Message;
import com.calroto.sdk.internal.persistence.SyncDao;

import java.util.LinkedList;
import java.util.List;

public class IndexUpdater {
    private static final String TAG = IndexUpdater.class.getSimpleName();

    public static synchronized void updateConversations(Iterable<Long> dirtyConversationIds, SyncDao syncDao, ChangeableCache changeableCache, ChangeableTransaction changeableTransaction) {
        List<Changeable> dirtyMessages = new LinkedList<>();
        for (Long conversationId : dirtyConversationIds) {
            List<Uri> messageUris = syncDao.getPartUris(conversationId);
            Message lastMessage = null;
            // Indexes run from 0 in URI order. For example, stored indexes 0, 2, 2 become 0, 1, 2,
            // so only the second message is marked dirty.
            int i = 0;
            for (Uri uri : messageUris) {
                Message message = changeableCache.getMessage(uri);
                if (message == null) {
                    // Thrown before anything is written, though setIndex calls already made on
                    // earlier messages are not undone.
                    throw new IllegalArgumentException("URI resulted in null Message: " + uri);
                }
                lastMessage = message;
                Integer newIndex = Integer.valueOf(i);
                i++;
                if (!message.getIndex().equals(newIndex)) {
                    message.setIndex(newIndex);
                    dirtyMessages.add(message);
                }
            }
            Conversation conversation = changeableCache.getConversation(syncDao.getConversationUri(conversationId));
            // Compared by reference; a conversation with no part URIs gets a null last message.
            if (conversation.getLastMessage() != lastMessage) {
                conversation.setLastMessage(lastMessage);
                dirtyMessages.add(conversation);
            }
        }
        if (!dirtyMessages.isEmpty()) {
            changeableCache.updateChangeables(changeableTransaction, dirtyMessages);
        }
    }
}

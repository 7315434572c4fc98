package com.calroto.sdk.internal.util;

import android.net.Uri;

import com.calroto.sdk.internal.cache.Changeable;
import com.calroto.sdk.internal.cache.ChangeableCache;
import com.calroto.sdk.internal.cache.ChangeableTransaction;
import com.calroto.sdk.internal.conversation.ConversationImpl;
import com.calroto.sdk.internal.cache.model.MessageImpl;
import com.calroto.sdk.internal.persistence.EventPersistence;

import java.util.LinkedList;
import java.util.List;

/**
 * Indexes the message objects corresponding to {@link ConversationImpl} with {@link Uri}
 * lists.
 */
public class MessageIndexer {

    private static final String TAG = MessageIndexer.class.getSimpleName();

    /**
     * Calculates the index for messages within the conversations and updates the messages index
     * values.
     *
     * @param conversations         list of conversations, containing the messages.
     * @param eventPersistence      storage object providing the message URIs
     * @param changeableCache       cached instance of {@link ChangeableCache}.
     * @param changeableTransaction transaction used to store the updated messages.
     */
    public static synchronized void reindexMessages(final Iterable<ConversationImpl> conversations,
                                                    final EventPersistence eventPersistence,
                                                    final ChangeableCache changeableCache,
                                                    final ChangeableTransaction changeableTransaction) {

        List<Changeable> updated = new LinkedList<Changeable>();
        for (ConversationImpl conversation : conversations) {
            List<Uri> messageIds = eventPersistence.getMessageUris(conversation.getDatabaseId());
            // Indexes restart at 0 for each conversation and follow the order in which
            // getMessageUris returns the URIs.
            Integer index = 0;
            for (Uri messageUri : messageIds) {
                MessageImpl message = changeableCache.getMessage(messageUri);
                // Every URI must resolve in the cache. A miss aborts the whole reindex before any
                // update is written.
                if (message == null) {
                    throw new IllegalArgumentException("URI resulted in null Message: " +
                            messageUri);
                }
                // index++ advances whether or not the message matches, so index - 1 below is this
                // message's position; e.g. the third message gets 2.
                if (message.getIndex().equals(index++)) {
                    continue;
                }
                message.setIndex(index - 1);
                updated.add(message);
            }
        }

        // Only messages whose stored index changed are written, all in a single update call.
        if (!updated.isEmpty()) {
            changeableCache.update(changeableTransaction, updated);
        }
    }
}

package com.calroto.sdk.internal.utilities;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.persistence.EventPersistence;

import java.util.List;

public class Reindexer {

    /**
     * Gives each conversation's messages indexes 0, 1, 2... in the order persistence returns.
     * Messages without an event database ID (not yet posted) keep their index and use none of
     * these. Only changed messages are written through the transaction.
     */
    public static synchronized void reindexConversationMessages(Iterable<ConversationImpl> conversations, EventPersistence persistence, ChangeableCache cache, ChangeableTransaction transaction) {
        for (ConversationImpl conversation : conversations) {
            List<Uri> uris = persistence.getConversationMessageUrisRecalculatingConversationalOrder(conversation.getDatabaseId());
            int i = 0;
            for (Uri uri : uris) {
                MessageImpl message = cache.getMessage(uri);
                if (message == null) {
                    // A cache miss aborts the whole pass, after earlier updates were already added
                    // to the transaction.
                    throw new IllegalArgumentException("URI resulted in null Message: " + uri);
                }
                if (message.getEventDatabaseId() == null) {
                    continue;
                }
                Integer newPosition = i++;
                if (!message.getIndex().equals(newPosition)) {
                    message.updateMessageIndex(newPosition);
                    cache.update(transaction, message);
                }
            }
        }
    }
}

package com.calroto.sdk.internal.syncrecon;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.persistence.sync.Helper;
import com.calroto.sdk.messaging.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>Re-applies Message indexes for the affected Conversations, and adjusts Conversation last Messages as necessary.</p>
 */
public class Reindexer {

    /**
     * Persistence layer interface
     */
    public interface Persistence {
        public List<Helper.MessageIndex> getMessageIndexes(SQLiteDatabase db, Long dbConversationId);

        public Uri getConversationUri(SQLiteDatabase db, Long dbConversationId);

        public Uri getLastMessageUri(SQLiteDatabase db, Long dbConversationId);
    }

    /**
     * Re-indexes the Messages of the given Conversations and broadcasts the resulting changes.
     */
    public static synchronized void reindex(SQLiteDatabase db, Iterable<Long> affectedConversationDbIds, Persistence persistence, ChangeableCache cache, ChangeableTransaction transaction) {
        List<Changeable> conversationChanges = new LinkedList<Changeable>();

        // For each affected Conversation.
        for (Long conversationDbId : affectedConversationDbIds) {
            // Get all their indexed Messages.
            List<Helper.MessageIndex> messageIndexes = persistence.getMessageIndexes(db, conversationDbId);
            // A Conversation with no indexed Messages is skipped, so its last Message is not
            // raised here, although the second pass still checks it.
            if (messageIndexes.isEmpty()) continue;

            // Re-index the Messages in-memory and track the last Message with the highest new Index.
            MessageImpl newLastMessage = null;
            // MIN_VALUE as the starting point ensures the first Message's index is always greater,
            // unless that index is MIN_VALUE itself.
            int newLastMessageIndex = Integer.MIN_VALUE;
            for (Helper.MessageIndex messageIndex : messageIndexes) {
                Uri messageUri = messageIndex.getMessageUri();
                Integer newIndex = messageIndex.getIndex();

                // Look up the in-memory Message.
                MessageImpl message = cache.getMessage(messageIndex.getMessageUri());
                // The cache must already hold every indexed Message; a miss aborts the whole
                // reindex before any changes are applied.
                if (message == null) throw new IllegalArgumentException("URI resulted in null Message: " + messageUri);

                // Set new index.
                message.setIndex(newIndex);
                conversationChanges.add(message);

                // Record this message as last if it is
                if (newIndex > newLastMessageIndex) {
                    newLastMessage = message;
                    newLastMessageIndex = newIndex;
                }
            }

            // If we assigned a last Message
            if (newLastMessage != null) {
                // and the Conversation claims no last Message, or claims one with a lower index...
                Uri conversationUri = persistence.getConversationUri(db, conversationDbId);
                ConversationImpl conversation = cache.getConversation(conversationUri);
                // The last Message is only ever moved to a higher index here; a lower one is left
                // to the deleted-Message pass below.
                if (conversation.getLastMessage() == null) {
                    conversation.setLastMessage(newLastMessage);
                    conversationChanges.add(conversation);

                } else if (conversation.getLastMessage().getIndex() < newLastMessage.getIndex()) {
                    conversation.setLastMessage(newLastMessage);
                    conversationChanges.add(conversation);
                }
            }
        }

        // For each affected Conversation, ensure that we have not reported a deleted Message as the last Message, so trigger a *new* Message as last Message if necessary.
        for (Long conversationId : affectedConversationDbIds) {
            // Get in-memory Conversation instance from its Uri
            Uri conversationUri = persistence.getConversationUri(db, conversationId);
            ConversationImpl conversation = cache.getConversation(conversationUri);

            // Check last Message.
            Message lastMessage = conversation.getLastMessage();

            boolean lastMessageChanged;
            if (lastMessage == null || !lastMessage.isDeleted()) {
                lastMessageChanged = false;
            } else {
                // Replace last Message with latest non-deleted Message
                Uri latestNonDeletedMessageUri = persistence.getLastMessageUri(db, conversation.getDatabaseId());
                if (latestNonDeletedMessageUri == null) {
                    // There aren't any non-deleted Messages!
                    conversation.setLastMessage((Message) null);
                } else {
                    MessageImpl latestNonDeletedMessage = cache.getMessage(latestNonDeletedMessageUri);
                    conversation.setLastMessage(latestNonDeletedMessage);
                }
                lastMessageChanged = true;
            }
            if (lastMessageChanged) {
                conversationChanges.add(conversation);
            }
        }

        // Finally, if we have any changes to broadcast..
        if (!conversationChanges.isEmpty()) {
            // All changes go out together in one applyChanges call inside the caller's
            // transaction.
            cache.applyChanges(transaction, conversationChanges);
        }
    }

}

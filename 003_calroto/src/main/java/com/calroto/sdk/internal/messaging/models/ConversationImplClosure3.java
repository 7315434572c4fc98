/*
 * Deletes a conversation together with its messages that are not already deleted. It works either
 * through the cache's outbound delete or locally, by stamping deletion dates and removing database
 * rows. Unlike the other conversation closures it has no background step. validate rejects a new
 * or already-deleted conversation, and onComplete does all the work in one API cache transaction,
 * commits it and dispatches changes.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;

import java.util.Date;
import java.util.List;

final class ConversationImplClosure3 implements ExecutorValidator.Callback {
    final ConversationImpl conversation;
    final LayerClient.DeletionMode deletionMode;

    ConversationImplClosure3(ConversationImpl conversationImpl, LayerClient.DeletionMode deletionMode) {
        this.conversation = conversationImpl;
        this.deletionMode = deletionMode;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot delete conversations when no user is authenticated.");
        if (conversation.isNew()) throw new IllegalArgumentException("Cannot delete a new conversation.");
        if (conversation.isDeleted()) throw new IllegalArgumentException("Cannot delete an already-deleted conversation.");
    }

    @Override
    public void onComplete(Object nothing) {
        Logging.log(Log.VERBOSE, String.format("Deleting Conversation with mode %s", deletionMode));
        ChangeableCache cache = conversation.client.getCache();
        ChangeableTransaction tx = conversation.client.getCache().beginTransaction(ChangeableTransaction.Type.API);

        // Only the two listed modes change anything; any other mode commits the transaction with
        // nothing added. A null mode throws NullPointerException at the switch.
        switch (deletionMode) {
            case ALL_PARTICIPANTS:
                List<MessageImpl> messages = cache.getMessages(conversation);
                // One Date is shared by every message and the conversation, so they all carry the
                // same deletion time.
                Date now = new Date();
                for (MessageImpl message : messages) {
                    if (message.isDeleted()) continue;
                    // Each live message goes through cache.delete with OUTBOUND origin before the
                    // conversation itself does.
                    cache.delete(ChangeableCache.Origin.OUTBOUND, tx, message, now);
                }
                cache.delete(ChangeableCache.Origin.OUTBOUND, tx, conversation, now);
                break;

            case LOCAL:
                List<MessageImpl> messages2 = cache.getMessages(conversation);
                Date now2 = new Date();
                for (MessageImpl message : messages2) {
                    if (message.isDeleted()) continue;
                    // Each live message joins the transaction and gets the shared deletion date.
                    // Its database row is removed only when it has a database id.
                    tx.add(message);
                    message.setDeletedAt(now2);
                    Long position2 = message.getDatabaseId();
                    if (position2 != null) conversation.client.getDatabase().deleteMessage(position2);
                }
                tx.add(conversation);
                conversation.setDeletedAt(now2);

                Long position = conversation.getDatabaseId();
                // A conversation without a database id is marked deleted only in memory and in the
                // transaction.
                if (position != null) conversation.client.getDatabase().deleteConversation(position);
                break;
        }
        cache.commit(tx, true);
        conversation.client.getExecutor().dispatchChanges();
    }
}

/*
 * Writes a metadata map onto a conversation, passing the isMerge flag through to applyMetadata.
 * validate rejects a deleted conversation. runInBackground applies the map in memory and returns
 * null for a new conversation, and returns true otherwise. onComplete applies the map inside one
 * API cache transaction, then updates, commits and dispatches changes.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;

import java.util.Map;

final class ConversationImplClosure6 implements ExecutorValidator.ForegroundCallback {
    final ConversationImpl conversation;
    final boolean isMerge;
    final Map privateMetadata;

    ConversationImplClosure6(ConversationImpl conversationImpl, Map metadata, boolean isMerge) {
        this.conversation = conversationImpl;
        this.privateMetadata = metadata;
        this.isMerge = isMerge;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot put metadata when no user is authenticated.");
        if (conversation.isDeleted()) throw new IllegalArgumentException("Cannot put metadata on a deleted conversation.");
    }

    @Override
    public Object runInBackground() {
        Logging.log(Log.VERBOSE, "Putting Conversation metadata");
        if (conversation.isNew()) {
            conversation.applyMetadata(privateMetadata, isMerge);
            return null;
        } else {
            return true;
        }
    }

    /**
     * The argument is unused, so the map is applied here even when runInBackground already applied
     * it to a new conversation.
     */
    @Override
    public void onComplete(Object nothing) {
        ChangeableCache cache = conversation.client.getCache();
        ChangeableTransaction tx = conversation.client.getCache().beginTransaction(ChangeableTransaction.Type.API);
        // Adding the conversation to the transaction comes before the map is applied.
        tx.add(conversation);
        conversation.applyMetadata(privateMetadata, isMerge);
        cache.update(tx, conversation);
        cache.commit(tx, true);
        conversation.client.getExecutor().dispatchChanges();
    }
}

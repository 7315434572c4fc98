/*
 * Removes the metadata at one key path from a conversation. validate rejects a deleted
 * conversation. runInBackground removes the key in memory and returns null for a new conversation,
 * and returns true otherwise. onComplete removes it inside one API cache transaction, then
 * updates, commits and dispatches changes.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;

final class ConversationImplClosure7 implements ExecutorValidator.ForegroundCallback {
    final ConversationImpl conversation;
    final String keyPath;

    ConversationImplClosure7(ConversationImpl conversationImpl, String keyPath) {
        this.conversation = conversationImpl;
        this.keyPath = keyPath;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot remove metadata when no user is authenticated.");
        if (conversation.isDeleted()) throw new IllegalArgumentException("Cannot remove metadata on a deleted conversation.");
    }

    @Override
    public Object runInBackground() {
        Logging.log(Log.VERBOSE, "Removing Conversation metadata at key path");
        if (conversation.isNew()) {
            conversation.applyMetadataRemoval(keyPath);
            return null;
        } else {
            return true;
        }
    }

    /**
     * The argument is unused, so the removal runs here even when runInBackground already removed
     * the key from a new conversation.
     */
    @Override
    public void onComplete(Object nothing) {
        ChangeableCache cache = conversation.client.getCache();
        ChangeableTransaction tx = conversation.client.getCache().beginTransaction(ChangeableTransaction.Type.API);
        // The conversation joins the transaction before the key is removed.
        tx.add(conversation);
        conversation.applyMetadataRemoval(keyPath);
        cache.update(tx, conversation);
        cache.commit(tx, true);
        conversation.client.getExecutor().dispatchChanges();
    }
}

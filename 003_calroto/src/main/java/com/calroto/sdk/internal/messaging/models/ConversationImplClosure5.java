/*
 * Sets one metadata value at a key path on a conversation. validate rejects a deleted
 * conversation. runInBackground applies the value in memory and returns null when the conversation
 * is new, and returns true otherwise. onComplete applies the value inside one API cache
 * transaction, then updates, commits and dispatches changes.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;
import com.calroto.sdk.internal.utils.Metadata;

final class ConversationImplClosure5 implements ExecutorValidator.ForegroundCallback {

    final ConversationImpl conversation;
    final String keyPath;
    final Metadata.Value privateValue;

    ConversationImplClosure5(ConversationImpl conversationImpl, String keyPath, Metadata.Value privateValue) {
        this.conversation = conversationImpl;
        this.keyPath = keyPath;
        this.privateValue = privateValue;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot put metadata when no user is authenticated.");
        if (conversation.isDeleted()) throw new IllegalArgumentException("Cannot put metadata on a deleted conversation.");
    }

    @Override
    public Object runInBackground() {
        Logging.log(Log.VERBOSE, "Putting Conversation metadata at key path");
        if (conversation.isNew()) {
            conversation.applyMetadataValue(keyPath, privateValue);
            return null;
        } else {
            return true;
        }
    }

    /**
     * The argument is ignored, so the value is applied here whatever runInBackground returned.
     * That includes a new conversation that already took it in memory.
     */
    @Override
    public void onComplete(Object nothing) {
        ChangeableCache cache = conversation.client.getCache();
        ChangeableTransaction tx = conversation.client.getCache().beginTransaction(ChangeableTransaction.Type.API);
        // The conversation joins the transaction before its metadata changes.
        tx.add(conversation);
        conversation.applyMetadataValue(keyPath, privateValue);
        cache.update(tx, conversation);
        cache.commit(tx, true);
        conversation.client.getExecutor().dispatchChanges();
    }
}

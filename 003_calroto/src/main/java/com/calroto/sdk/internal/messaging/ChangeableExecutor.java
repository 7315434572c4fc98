/*
 * Executor used by the conversation closures: each commits a cache transaction and then calls
 * dispatchChanges. The send path wraps its work in beginChange and an endChange in a finally
 * block. It also runs validated callbacks, sets typing indicators, applies transactions and clears
 * pending work.
 */
package com.calroto.sdk.internal.messaging;

import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.listeners.LayerTypingIndicatorListener;
import com.calroto.sdk.messaging.Conversation;

import java.util.UUID;

public interface ChangeableExecutor {
    void execute(ExecutorValidator.Callback callback);

    void setTypingIndicator(UUID typingIndicatorUUID, LayerTypingIndicatorListener.TypingIndicator typingIndicator);

    void dispatchChanges();

    void beginChange();

    void endChange();

    void applyTransaction(ChangeableTransaction tx, Conversation callbackConversation);

    void clearPending();
}

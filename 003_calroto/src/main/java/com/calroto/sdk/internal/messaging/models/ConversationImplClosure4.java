/*
 * Sends a new message into a conversation. runInBackground attaches the message to the
 * conversation, records the current user as sender with READ status and stamps the send time.
 * onComplete, between beginChange and endChange on the executor, stores the message in one API
 * cache transaction, then dispatches changes. It first inserts the conversation if the
 * conversation is still new.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;
import com.calroto.sdk.messaging.Message;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

final class ConversationImplClosure4 implements ExecutorValidator.ForegroundCallback {
    final ConversationImpl conversation;
    final Message message;

    ConversationImplClosure4(ConversationImpl conversationImpl, Message message) {
        this.conversation = conversationImpl;
        this.message = message;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot send messages when no user is authenticated.");
        // Because of the cast, a Message that is not a MessageImpl fails here with
        // ClassCastException rather than the IllegalArgumentException.
        if (!((MessageImpl) message).isNew()) throw new IllegalArgumentException("Cannot send an already-sent Message.");
    }

    @Override
    public Object runInBackground() {
        // Finish setting up the message
        MessageImpl message = (MessageImpl) ConversationImplClosure4.this.message;
        message.setConversation(conversation);
        message.setConversationDatabaseId(conversation.getDatabaseId());
        message.setSenderUserId(conversation.client.getUserId());
        message.getRecipientStatus().put(conversation.client.getUserId(), Message.RecipientStatus.READ);
        message.setSentAt(new Date());
        return message;
    }

    @Override
    public void onComplete(Object result) {
        MessageImpl message = (MessageImpl) result;
        // If the message is no longer new at this point, nothing is begun, stored or dispatched.
        if (!message.isNew()) return;
        Logging.log(Log.VERBOSE, "Sending Message to Conversation");
        ChangeableCache cache = conversation.client.getCache();
        try {
            // endChange is in the finally block, so it runs even if a cache or database call below
            // throws. It uses the field's client, because the local conversation variable is
            // scoped to the try.
            conversation.client.getExecutor().beginChange();

            // Store message and conversation
            ChangeableTransaction tx = cache.beginTransaction(ChangeableTransaction.Type.API);
            // This local shadows the field, which is why the rest of the block names the field as
            // ConversationImplClosure4.this.conversation.
            ConversationImpl conversation = (ConversationImpl) message.getConversation();
            if (conversation.isNew()) {
                // A new conversation gets the current user as its only added participant. Its
                // persistable copy, not the original, is inserted and later updated with the last
                // message.
                List<ConversationParticipantImpl> participants = Arrays.asList(new ConversationParticipantImpl[]{new ConversationParticipantImpl(ConversationImplClosure4.this.conversation.client.getUserId())});
                conversation.applyAddedParticipants(participants);
                conversation = ((ConversationImpl) message.getConversation()).getPersistable();
                cache.insert(tx, new Changeable[]{conversation});
            }
            // The position is looked up by the database id of the message's conversation, which
            // runInBackground set to this closure's conversation. The message takes the next slot,
            // so a maximum of 7 gives position 8.
            Integer position = ConversationImplClosure4.this.conversation.client.getDatabase().getMaxMessagePosition(((ConversationImpl) message.getConversation()).getDatabaseId());
            // Sender and READ status are set again here, repeating what runInBackground did.
            message.setSenderUserId(ConversationImplClosure4.this.conversation.client.getUserId());
            message.getRecipientStatus().put(ConversationImplClosure4.this.conversation.client.getUserId(), Message.RecipientStatus.READ);
            message.setPosition(position + 1);
            cache.insert(tx, new Changeable[]{message});
            conversation.setLastMessage(message);
            cache.update(tx, conversation);
            cache.commit(tx, true);
            ConversationImplClosure4.this.conversation.client.getExecutor().dispatchChanges();
        } finally {
            conversation.client.getExecutor().endChange();
        }
    }
}

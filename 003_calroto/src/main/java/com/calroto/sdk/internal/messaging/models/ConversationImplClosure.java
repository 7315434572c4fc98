/*
 * Adds a list of user ids to a conversation's participants in three steps. validate passes the
 * no-user message to ConversationImpl.access$000 and caps the combined participant set at 25.
 * runInBackground turns each id into a participant model. onComplete casts its argument to that
 * same list type and persists the models in one API cache transaction, then dispatches changes.
 * For a new conversation the models are applied in memory at once and null is returned instead of
 * the list.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

final class ConversationImplClosure implements ExecutorValidator.ForegroundCallback {
    final ConversationImpl conversation;
    final List<String> participants;

    ConversationImplClosure(ConversationImpl conversationImpl, List<String> participants) {
        this.conversation = conversationImpl;
        this.participants = participants;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot add participants when no user is authenticated.");
        // The check counts the union rather than the sum, so an id already present or repeated in
        // the list counts once. With 20 current participants, [a, b, b, c] where a is already
        // present gives 22.
        Set<String> newParticipants = new HashSet<String>(conversation.getParticipants());
        newParticipants.addAll(participants);
        // Exactly 25 passes; 26 or more throws before any model is built.
        if (newParticipants.size() > 25) {
            throw new IllegalArgumentException("Participant count of " + newParticipants.size() + " is more than 25");
        }
    }

    @Override
    public Object runInBackground() {
        Logging.log(Log.VERBOSE, String.format("Adding Conversation participants from list with size %s",
                participants == null ? "null" : participants.size()));
        List<ConversationParticipantImpl> participantModels = new LinkedList<ConversationParticipantImpl>();
        for (String userId : participants) {
            ConversationParticipantImpl participant = new ConversationParticipantImpl(userId);
            // Each model gets the conversation's database id and its own new Date, so the times
            // within one call need not be identical.
            participant.setConversationDatabaseId(conversation.getDatabaseId());
            participant.setAddedAt(new Date());
            participantModels.add(participant);
        }
        // Only an existing conversation hands the models on as the result for onComplete to
        // persist.
        if (conversation.isNew()) {
            conversation.applyAddedParticipants(participantModels);
            return null;
        } else {
            return participantModels;
        }
    }

    @Override
    public void onComplete(Object result) {
        List<ConversationParticipantImpl> participants = (List<ConversationParticipantImpl>) result;
        ChangeableCache cache = conversation.client.getCache();
        ChangeableTransaction tx = conversation.client.getCache().beginTransaction(ChangeableTransaction.Type.API);
        // The models are persisted before the cache update and commit, and dispatchChanges runs
        // only after the commit.
        conversation.persistAddedParticipants(participants);
        cache.update(tx, conversation);
        cache.commit(tx, true);
        conversation.client.getExecutor().dispatchChanges();
    }
}

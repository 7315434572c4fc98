/*
 * Removes a list of user ids from a conversation by stamping the matching participant models with
 * a removal date instead of dropping them. validate refuses any removal that would leave no
 * participants. runInBackground finds and stamps the matching models. onComplete passes each one
 * to the participant handler, then persists them in one API cache transaction and dispatches
 * changes. A null or empty list, or a new conversation, gives a null result, and onComplete
 * returns at once on null.
 */
package com.calroto.sdk.internal.messaging.models;

import android.util.Log;

import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.utils.ExecutorValidator;
import com.calroto.sdk.internal.utils.Logging;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConversationImplClosure2 implements ExecutorValidator.ForegroundCallback {
    final ConversationImpl conversation;
    final List<String> participants;

    ConversationImplClosure2(ConversationImpl conversationImpl, List<String> participants) {
        this.conversation = conversationImpl;
        this.participants = participants;
    }

    @Override
    public void validate() {
        ConversationImpl.access$000(conversation, "Cannot remove participants when no user is authenticated.");
        // With participants {a, b, c}, removing [a, d] leaves {b, c} and passes, while removing
        // [a, b, c] leaves nothing and throws. Ids that are not participants have no effect on the
        // check.
        Set<String> newParticipants = new HashSet<String>(conversation.getParticipants());
        newParticipants.removeAll(participants);
        if (newParticipants.size() <= 0) throw new IllegalArgumentException("Cannot reduce participants to zero; delete the conversation instead.");
    }

    @Override
    public Object runInBackground() {
        Logging.log(Log.VERBOSE, String.format("Removing Conversation participants from list with size %s",
                participants == null ? "null" : participants.size()));

        // A null result here means onComplete persists nothing and dispatches nothing.
        if (participants == null || participants.isEmpty()) return null;

        // Index existing participants by user id
        List<ConversationParticipantImpl> existingParticipants = conversation.getParticipantModels();
        Map<String, ConversationParticipantImpl> existingByUserId = new HashMap<String, ConversationParticipantImpl>();
        for (ConversationParticipantImpl participant : existingParticipants) {
            // If two models share a user id, the later one replaces the earlier in the map, so
            // only the later one can be marked.
            existingByUserId.put(participant.getUserId(), participant);
        }

        // Mark the participants that are present as removed
        List<ConversationParticipantImpl> changedParticipants = new LinkedList<ConversationParticipantImpl>();
        for (String userId : participants) {
            ConversationParticipantImpl participant = existingByUserId.get(userId);
            // Ids with no existing model are skipped rather than rejected, and they are left out
            // of the result.
            if (participant == null) continue;
            participant.setRemovedAt(new Date());
            changedParticipants.add(participant);
        }

        // A new conversation takes the marked models in memory, and the null return keeps
        // onComplete from persisting them.
        if (conversation.isNew()) {
            conversation.applyRemovedParticipants(changedParticipants);
            return null;
        }

        return changedParticipants;
    }

    @Override
    public void onComplete(Object result) {
        if (result == null) return;
        List<ConversationParticipantImpl> participants = (List<ConversationParticipantImpl>) result;
        // Every removed model goes to the participant handler before the transaction is begun.
        for (ConversationParticipantImpl participant : participants) {
            conversation.getContext().getParticipantHandler().handleRemoved(participant);
        }
        ChangeableCache cache = conversation.client.getCache();
        ChangeableTransaction tx = conversation.client.getCache().beginTransaction(ChangeableTransaction.Type.API);
        conversation.persistRemovedParticipants(participants);
        cache.update(tx, conversation);
        cache.commit(tx, true);
        conversation.client.getExecutor().dispatchChanges();
    }
}

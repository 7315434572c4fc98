package com.calroto.sdk.internal.messaging;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.persistence.ChangeablePersistence;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Conversations and messages by id, one instance each, loaded from persistence on first use.
 * Writes go through to persistence and are recorded in a transaction, whose commit raises the
 * change events for the listener.
 */
public class ChangeableCache implements ChangeEvent.Emitter {

    public interface Listener {
        void onChangeEvent(ChangeEvent event);
    }

    /**
     * Whether a change was made here and is to be synced out, or came in from the service.
     */
    public enum Origin {
        INBOUND, OUTBOUND
    }

    private final ChangeablePersistence mPersistence;
    private final Map<Uri, Changeable> mChangeables = new HashMap<Uri, Changeable>();
    private volatile Listener mListener;

    public ChangeableCache(ChangeablePersistence persistence) {
        mPersistence = persistence;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void alertChangeEvent(ChangeEvent event) {
        Listener listener = mListener;
        if (listener != null) listener.onChangeEvent(event);
    }

    public ChangeableTransaction newTransaction() {
        return new ChangeableTransaction(this);
    }

    public synchronized void clear() {
        mChangeables.clear();
    }

    public synchronized boolean isCached(Uri id) {
        return mChangeables.containsKey(id);
    }

    /**
     * Makes the object cached under one id reachable under another as well.
     */
    public synchronized void copyKey(Uri oldId, Uri newId) {
        Changeable changeable = mChangeables.get(oldId);
        if (changeable != null) mChangeables.put(newId, changeable);
    }

    /**
     * @return the cached conversation or message, else the persisted one, or null
     */
    public synchronized Changeable get(Uri id) {
        if (id == null) return null;
        Changeable changeable = mChangeables.get(id);
        if (changeable != null) return changeable;
        if (ChangeableUri.isMessageUri(id)) {
            MessageImpl message = mPersistence.getMessage(id);
            if (message != null && message.getConversation() != null) {
                // The message shares the cached instance of its conversation
                Changeable conversation = get(message.getConversation().getId());
                if (conversation != null) message.setConversation((Conversation) conversation);
            }
            changeable = message;
        } else {
            changeable = mPersistence.getConversation(id);
        }
        if (changeable != null) mChangeables.put(id, changeable);
        return changeable;
    }

    public ConversationImpl getConversation(Uri id) {
        return (ConversationImpl) get(id);
    }

    public MessageImpl getMessage(Uri id) {
        return (MessageImpl) get(id);
    }

    public List<ConversationImpl> getConversationsByIds(Iterable<Uri> ids) {
        List<ConversationImpl> conversations = new LinkedList<ConversationImpl>();
        for (Uri id : ids) {
            ConversationImpl conversation = getConversation(id);
            if (conversation != null) conversations.add(conversation);
        }
        return conversations;
    }

    public List<ConversationImpl> getAllConversations() {
        return getConversationsByIds(mPersistence.getAllConversationUris());
    }

    /**
     * @return the conversations whose participants are exactly the given users
     */
    public List<ConversationImpl> getConversationsWithParticipants(List<String> participants) {
        return getConversationsByIds(mPersistence.getConversationUrisWithParticipants(participants));
    }

    public List<MessageImpl> getMessagesByIds(List<Uri> ids) {
        List<MessageImpl> messages = new LinkedList<MessageImpl>();
        for (Uri id : ids) {
            MessageImpl message = getMessage(id);
            if (message != null) messages.add(message);
        }
        return messages;
    }

    /**
     * @return the conversation's messages in index order
     */
    public List<MessageImpl> getMessages(ConversationImpl conversation) {
        return getMessagesByIds(mPersistence.getMessageUrisForConversation(conversation.getDatabaseId()));
    }

    /**
     * Persists a new conversation or message and caches it under its id.
     */
    public void insert(ChangeableTransaction transaction, Changeable changeable) {
        persist(changeable);
        synchronized (this) {
            mChangeables.put(changeable.getId(), changeable);
        }
        transaction.addChangeable(changeable);
    }

    /**
     * Persists a changed conversation or message; it stays cached under its old id as well.
     */
    public void update(ChangeableTransaction transaction, Changeable changeable) {
        persist(changeable);
        synchronized (this) {
            mChangeables.put(changeable.getId(), changeable);
        }
        transaction.addChangeable(changeable);
    }

    /**
     * Marks a conversation or message deleted at the given date.
     */
    public void delete(Origin origin, ChangeableTransaction transaction, Changeable changeable, Date deletedAt) {
        changeable.updateDeletedAt(deletedAt);
        if (changeable instanceof Conversation) {
            mPersistence.updateConversationDeletedAt((Conversation) changeable);
        } else {
            mPersistence.updateMessageDeletedAt((Message) changeable);
        }
        transaction.addChangeable(changeable);
    }

    private void persist(Changeable changeable) {
        if (changeable instanceof Conversation) {
            mPersistence.persistConversations(Collections.singletonList((Conversation) changeable));
        } else {
            mPersistence.persistMessages(Collections.singletonList((Message) changeable));
        }
    }
}

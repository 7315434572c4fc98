package com.calroto.sdk.internal.persistence;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.List;

/**
 * Persistence for Changeable updates.
 */
public interface ChangeablePersistence {
    void persistChanges(Iterable<Changeable> changeables);

    void persistConversation(Conversation conversation);

    void persistMessage(Message message);

    ConversationImpl findConversation(Uri uri);

    MessageImpl findMessage(Uri uri);

    List<Uri> listAllUris();

    List<Uri> listUrisByIds(List<String> ids);

    List<Uri> listUrisByDbId(Long dbId);
}

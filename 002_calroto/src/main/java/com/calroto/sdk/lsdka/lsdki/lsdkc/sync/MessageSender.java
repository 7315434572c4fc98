/*
 * Sends one message to its conversation, stores the returned server id on it and marks it synced
 * through the listener. Send and storage failures become task errors rather than thrown
 * exceptions.
 */
package com.calroto.sdk.lsdka.lsdki.lsdkc.sync;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncing.engine.SyncSupport;
import com.calroto.sdk.internal.util.Logger;
import com.calroto.sdk.task.DependentTask;
import com.calroto.sdk.task.TaskException;
import com.calroto.transport.model.Message;
import com.calroto.transport.model.ServiceException;
import com.calroto.transport.model.TransportClient;

import java.util.Arrays;

public class MessageSender extends DependentTask<Message,Message> {
    private static final Logger.Tag TAG = Logger.tag(MessageBatchSender.class);
    private final TransportClient client;
    private final SyncSupport.SyncListener listener;

    public MessageSender(TransportClient client, SyncSupport.SyncListener listener, Message message) {
        super(message);
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected Message process(Message message) throws Exception {
        try {
            // The server id is set before markSynced runs, so a LayerException from markSynced
            // leaves the id on the message while still recording an error.
            message.setServerId(client.sendMessage(message.getConversationId(), message).getResult());
            listener.markSynced(Arrays.asList(message));
        } catch (ServiceException e) {
            switch (e.getKind()) {
                case RETRYABLE_RECERTIFIABLE:
                case RETRYABLE_CHALLENGE:
                case RETRYABLE_RIGHT_NOW:
                case RETRYABLE_LATER:
                    addError(new TaskException(this, message, e.getMessage(), e));
                    break;

                // An unrecoverable failure deletes the local copy by database id; a failed delete
                // is only logged, so the task error below is still added.
                case UNRECOVERABLE:
                    try {
                        listener.deleteMessage(message.getDatabaseId());
                    } catch (Exception ex) {
                        if (Logger.isLoggable(6)) Logger.error(TAG, "Exception", ex);
                    }
                    addError(new TaskException(this, message, e.getMessage(), e));
                    break;
            }
        } catch (LayerException e) {
            addError(new TaskException(this, message, e.getMessage(), e));
        }
        // The message is returned on success and failure alike; callers tell the two apart through
        // the task's errors.
        return message;
    }
}

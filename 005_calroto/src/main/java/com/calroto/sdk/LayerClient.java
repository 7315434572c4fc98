package com.calroto.sdk;

import android.content.Context;
import android.net.Uri;

import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>The {@link LayerClient} is the starting point for constructing an application. It manages all Layer data and interactions.</p>
 *
 * <p>Create the LayerClient using {@link LayerClient#newInstance(Context,String,String)}.</p>
 *
 * <p>LayerClient event listeners can be registered using the following methods:</p>
 *
 * <ul>
 *     <li>{@link LayerClient#registerConnectionListener(LayerConnectionListener)}</li>
 *     <li>{@link LayerClient#registerAuthenticationListener(LayerAuthenticationListener)}</li>
 *     <li>{@link LayerClient#registerEventListener(LayerChangeEventListener)}</li>
 *     <li>{@link LayerClient#registerSyncListener(LayerSyncListener)}</li>
 * </ul>
 *
 * <p>Each of these listeners has a corresponding unregistration method.</p>
 */
public abstract class LayerClient {
    /**
     * Callback interface for handling push notifications.
     */
    public interface LayerNotificationCallback {
        /**
         * Fired when an application receives a Layer push notification.
         *
         * @param client The {@link LayerClient} that the notification is for
         * @param type   The type of the notification
         */
        void onLayerNotification(LayerClient client, String type);
    }

    /**
     * Creates a new {@link LayerClient} instance for the provided application ID and Google Cloud Messaging sender ID.
     *
     * @param context     Android context
     * @param layerAppId  Your Layer application ID
     * @param gcmSenderId Your Google Cloud Messaging sender ID
     * @return {@link LayerClient} instance
     */
    public static LayerClient newInstance(Context context, String layerAppId, String gcmSenderId) {
        return LayerClientImpl.defaultClient(context, layerAppId, gcmSenderId);
    }

    // Conversation Query Methods

    /**
     * Returns all of the client's known conversation identifiers.
     *
     * @return A list of all known conversation identifiers.
     */
    public abstract List<Uri> getConversationIds();

    /**
     * Returns the {@link Conversation} with the specified conversation identifier.
     *
     * @param conversationId the identifier of a conversation
     * @return the {@link Conversation} object with the specified ID.
     */
    public abstract Conversation getConversation(Uri conversationId);

    /**
     * Returns the {@link Conversation}s for the specified {@link Conversation} identifiers.
     *
     * @param conversationIds - An array of identifiers for the {@link Conversation}s that should be returned.
     * @return A list containing the {@link Conversation}s represented by the specified identifiers
     */
    public abstract List<Conversation> getConversations(List<Uri> conversationIds);

    /**
     * Returns the {@link Conversation}s for the specified {@link Conversation} identifiers.
     *
     * @param ids - Identifiers for the {@link Conversation}s that should be returned.
     * @return A list containing the {@link Conversation}s represented by the specified identifiers
     */
    public List<Conversation> getConversations(Uri... ids) {
        return getConversations(Arrays.asList(ids));
    }

    /**
     * Returns all of the {@link Conversation}s visible to the client.
     *
     * @return A list of all the conversations visible to the client.
     */
    public abstract List<Conversation> getConversations();

    /**
     * Returns the {@link Conversation}s containing provided recipients.
     *
     * @param participantIds matching participant IDs
     * @return matching Conversations
     */
    public abstract List<Conversation> getConversationsWithParticipants(List<String> participantIds);

    /**
     * Returns the {@link Conversation}s containing provided recipients.
     *
     * @param participants matching participant IDs
     * @return matching Conversations
     */
    public List<Conversation> getConversationsWithParticipants(String... participants) {
        return getConversationsWithParticipants(Arrays.asList(participants));
    }

    // Conversation Modification Methods

    /**
     * Updates the conversation to add new participants.
     *
     * @param conversation conversation to add participants to.
     * @param userIds      participant user IDs to add.
     */
    public abstract void addParticipants(Conversation conversation, List<String> userIds);

    /**
     * Updates the conversation to add new participants.
     *
     * @param conversation conversation to add participants to.
     * @param participants participant user IDs to add.
     */
    public void addParticipants(Conversation conversation, String... participants) {
        addParticipants(conversation, Arrays.asList(participants));
    }

    /**
     * Updates the conversation to remove participants.
     *
     * @param conversation conversation to remove participants from.
     * @param userIds      participant user IDs to remove.
     */
    public abstract void removeParticipants(Conversation conversation, List<String> userIds);

    /**
     * Updates the conversation to remove participants.
     *
     * @param conversation conversation to remove participants from.
     * @param participants participant user IDs to remove.
     */
    public void removeParticipants(Conversation conversation, String... participants) {
        removeParticipants(conversation, Arrays.asList(participants));
    }

    /**
     * Deletes the provided conversation.
     *
     * @param conversation Conversation to delete
     */
    public abstract void deleteConversation(Conversation conversation);


    // Message Query Methods

    /**
     * Sends the specified message.
     *
     * @param message The {@link Message} that should be sent.
     */
    public abstract void sendMessage(Message message);

    /**
     * Returns the {@link android.net.Uri}s of the {@link Message}s that belong to the specified conversation.
     *
     * @param conversation The conversation for which message identifiers should be returned
     * @return A list containing the identifiers for the {@link Message}s that belong to the specified conversation
     */
    public abstract List<Uri> getMessageIds(Conversation conversation);

    /**
     * Returns the message for the specified message identifier.
     *
     * @param messageId An identifier for a message
     * @return message The message whose identifier is equal to the specified identifier
     */
    public abstract Message getMessage(Uri messageId);

    /**
     * Returns all the corresponding messages for a list of identifiers.
     *
     * @param messageIds A list of message identifiers
     * @return message The messages whose identifiers match those in the specified list
     */
    public abstract List<Message> getMessages(List<Uri> messageIds);

    /**
     * Returns all the corresponding messages for an array of identifiers.
     *
     * @param ids An array of message identifiers
     * @return message The messages whose identifiers match those in the specified array
     */
    public List<Message> getMessages(Uri... ids) {
        return getMessages(Arrays.asList(ids));
    }

    /**
     * Returns all of the {@link Message}s that belong to the specified conversation.
     *
     * @param conversation The conversation for which messages should be returned
     * @return A list containing the messages belonging to this conversation
     */
    public abstract List<Message> getMessages(Conversation conversation);

    /**
     * Marks the given message for deletion.
     *
     * @param message Message to remove
     */
    public abstract void deleteMessage(Message message);

    // Metadata

    /**
     * Sets metadata key/value pairs on a message
     *
     * @param message  Message to update
     * @param metadata metadata keys and values
     */
    public abstract void setMetadata(Message message, Map<String, String> metadata);

    // Event Handling

    /**
     * Registers the given `listener` to be notified of changes.
     *
     * @param listener the LayerChangeEventListener to add
     */
    public abstract LayerClient registerEventListener(LayerChangeEventListener listener);

    /**
     * Unregisters the given `listener`.
     *
     * @param listener the LayerChangeEventListener to remove
     */
    public abstract LayerClient unregisterEventListener(LayerChangeEventListener listener);

    // Authentication Methods

    /**
     * Returns the authenticated user's id
     *
     * @return The currently authenticated user's id
     */
    public abstract String getAuthenticatedUserId();

    /**
     * Starts the authentication process with Layer.
     */
    public abstract LayerClient authenticate();

    /**
     * Deauthenticates the current user.
     */
    public abstract LayerClient deauthenticate();

    /**
     * Answers an authentication challenge with the given identity token.
     *
     * @param identityToken Layer Identity Token to authenticate with.
     */
    public abstract void answerAuthenticationChallenge(String identityToken);

    /**
     * Registers the given `listener` to be notified of authentication changes.
     *
     * @param listener The listener to be added
     */
    public abstract LayerClient registerAuthenticationListener(LayerAuthenticationListener listener);

    /**
     * Unregisters the given authentication `listener`.
     *
     * @param listener The listener to be removed
     */
    public abstract LayerClient unregisterAuthenticationListener(LayerAuthenticationListener listener);

    // Connection Methods

    /**
     * Connects to Layer.
     */
    public abstract LayerClient connect();

    /**
     * Disconnects from Layer.
     */
    public abstract LayerClient disconnect();

    /**
     * Registers the given `listener` to be notified of connection changes.
     *
     * @param listener The listener to be added
     */
    public abstract LayerClient registerConnectionListener(LayerConnectionListener listener);

    /**
     * Unregisters the given connection `listener`.
     *
     * @param listener The listener to be removed
     */
    public abstract LayerClient unregisterConnectionListener(LayerConnectionListener listener);

    // Sync Methods
    public abstract LayerClient registerSyncListener(LayerSyncListener listener);

    public abstract LayerClient unregisterSyncListener(LayerSyncListener listener);

    public abstract String getAppId();

    // GCM Methods

    /**
     * Sets Google Cloud Messaging Sender ID for making GCM requests.
     *
     * @param senderId GCM sender ID
     */
    public abstract LayerClient setGcmSenderId(String senderId);

    /**
     * Sets the callback that receives Layer notifications.
     *
     * @param callback {@link LayerNotificationCallback} instance
     */
    public abstract void setNotificationCallback(LayerNotificationCallback callback);

    public abstract void setNotificationsEnabled(boolean enabled);
}

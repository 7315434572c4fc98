package com.calroto.sdk;

import android.content.Context;
import android.net.Uri;

import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * LayerClient objects are your entry point into the Layer API. They contain your authentication credentials, handle authentication, and provide access to Message and Conversation data.
 */
public abstract class LayerClient {

    /**
     * Creates a new LayerClient instance.
     *
     * @param context     The application {@link Context}.
     * @param layerAppId  The Layer App ID.
     * @param gcmSenderId The GCM sender ID.
     * @return The newly instantiated LayerClient instance.
     */
    public static LayerClient newInstance(Context context, UUID layerAppId, String gcmSenderId) {
        // Every instance comes from LayerClientImpl.defaultClient, so callers only ever see it
        // through this abstract type.
        return LayerClientImpl.defaultClient(context, layerAppId, gcmSenderId);
    }

    /* Conversations */

    /**
     * Returns a list of all known Conversation identifiers.
     *
     * @return A list of all known Conversation identifiers.
     */
    public abstract List<Uri> getConversationIds();

    /**
     * Returns the Conversation corresponding to the given identifier, or {@code null} if there is no known Conversation.
     *
     * @param conversationUri The identifier of the requested Conversation.
     * @return The Conversation corresponding to the given identifier, or {@code null} if there is no known Conversation.
     */
    public abstract Conversation getConversation(Uri conversationUri);

    /**
     * Returns a list of the Conversations corresponding with the given list of identifiers.
     *
     * @param conversationUris A list of identifiers for the requested Conversations.
     * @return A list of the Conversations corresponding with the given list of identifiers.
     */
    public abstract List<Conversation> getConversations(List<Uri> conversationUris);

    /**
     * Returns a list of the Conversations corresponding with the given list of identifiers.
     *
     * @param conversationUris A list of identifiers for the requested Conversations.
     * @return A list of the Conversations corresponding with the given list of identifiers.
     */
    public List<Conversation> getConversations(Uri... conversationUris) {
        // With no arguments, getConversations() binds to the abstract no-argument overload and
        // returns all Conversations, not an empty list. Java prefers a non-varargs match. An
        // explicit empty array reaches here and yields an empty list.
        return getConversations(Arrays.asList(conversationUris));
    }

    /**
     * Returns a list of all known Conversations.
     *
     * @return A list of all known Conversations.
     */
    public abstract List<Conversation> getConversations();

    /**
     * Returns a list of the Conversations with the given list of participants.  Participant lists are case-sensitive.
     *
     * @param userIds The list of userIds of the requested Conversations.
     * @return A list of the Conversations with the given list of participants.
     */
    public abstract List<Conversation> getConversationsWithParticipants(List<String> userIds);

    /**
     * Returns a list of the Conversations with the given set of userIds.  Participant sets are case-sensitive.
     *
     * @param userIds The set of userIds of the requested Conversations.
     * @return A list of the Conversations with the given list of participants.
     */
    public List<Conversation> getConversationsWithParticipants(String... userIds) {
        // Called with no arguments, this passes an empty list, since there is no no-argument
        // overload. Duplicate userIds are passed through as given, even though the parameter is
        // described as a set.
        return getConversationsWithParticipants(Arrays.asList(userIds));
    }

    /**
     * Adds the given participants to the given Conversation, and synchronizes the new participant list.
     *
     * @param conversation The Conversation to modify.
     * @param userIds      The list of userIds to add to the Conversation.
     */
    public abstract void addParticipants(Conversation conversation, List<String> userIds);

    /**
     * Adds the given participants to the given Conversation, and synchronizes the new participant list.
     *
     * @param conversation The Conversation to modify.
     * @param userIds      The set of userIds to add to the Conversation.
     */
    public void addParticipants(Conversation conversation, String... userIds) {
        // Passes the varargs as a fixed-size list backed by the array. Zero userIds still calls
        // addParticipants with an empty list.
        addParticipants(conversation, Arrays.asList(userIds));
    }

    /**
     * Removes the given participants from the given Conversation, and synchronizes the new participant list.
     *
     * @param conversation The Conversation to modify.
     * @param userIds      The list of userIds to remove from the Conversation.
     */
    public abstract void removeParticipants(Conversation conversation, List<String> userIds);

    /**
     * Removes the given participants from the given Conversation, and synchronizes the new participant list.
     *
     * @param conversation The Conversation to modify.
     * @param userIds      The set of userIds to remove from the Conversation.
     */
    public void removeParticipants(Conversation conversation, String... userIds) {
        // Passes the varargs as a fixed-size list backed by the array. Zero userIds still calls
        // removeParticipants with an empty list.
        removeParticipants(conversation, Arrays.asList(userIds));
    }

    /**
     * Deletes the given Conversation, and notifies the current user's other devices of the deletion.
     *
     * @param conversation The Conversation to delete.
     */
    public abstract void deleteConversation(Conversation conversation);

    /* Messages */

    /**
     * Sends the given Message.
     *
     * @param message The Message to send.
     */
    public abstract void sendMessage(Message message);

    /**
     * Causes the given Message to be marked as read.
     *
     * @param message The Message to mark as read.
     */
    public abstract void markMessageAsRead(Message message);

    /**
     * Returns a list of all Message identifiers for the given Conversation.
     *
     * @param conversation The Conversation from which the Messages originate.
     * @return A list of all Message identifiers for the given Conversation.
     */
    public abstract List<Uri> getMessageIds(Conversation conversation);

    /**
     * Returns the Message corresponding to the given identifier, or {@code null} if there is not.
     *
     * @param messageUri The identifier for the desired Message.
     * @return The Message corresponding to the given identifier, or {@code null} if there is not.
     */
    public abstract Message getMessage(Uri messageUri);

    /**
     * Returns a list of Messages corresponding to the given identifiers.
     *
     * @param messageUris A list of Message identifiers.
     * @return A list of Messages corresponding to the given identifiers.
     */
    public abstract List<Message> getMessages(List<Uri> messageUris);

    /**
     * Returns a list of Messages corresponding to the given identifiers.
     *
     * @param messageUris A list of Message identifiers.
     * @return A list of Messages corresponding to the given identifiers.
     */
    public List<Message> getMessages(Uri... messageUris) {
        // There is no no-argument getMessages, so getMessages() comes here and passes an empty
        // list. It never returns all Messages, unlike getConversations().
        return getMessages(Arrays.asList(messageUris));
    }

    /**
     * Returns a list of all Messages originating from the given Conversation.
     *
     * @param conversation The Conversation from which the Messages originate.
     * @return A list of all Messages originating from the given Conversation.
     */
    public abstract List<Message> getMessages(Conversation conversation);

    /**
     * Deletes the given message, and notifies the user's other devices of the deletion.
     *
     * @param message The Message to delete.
     */
    public abstract void deleteMessage(Message message);

    /**
     * Sets the metadata for the given Message.
     *
     * @param message  The Message to update.
     * @param metadata A Map of metadata keys and values to set in the given Message.
     */
    public abstract void setMetadata(Message message, Map<String, String> metadata);

    /* Events / Listeners */

    /**
     * Registers the given LayerChangeEventListener with this LayerClient.
     *
     * @param listener The LayerChangeEventListener to register with this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient registerEventListener(LayerChangeEventListener listener);

    /**
     * Unregisters the given LayerChangeEventListener from this LayerClient, if it is currently registered.
     *
     * @param listener The LayerChangeEventListener to unregister from this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient unregisterEventListener(LayerChangeEventListener listener);

    /* Authentication */

    /**
     * Returns the user ID of the current authenticated User.
     *
     * @return the user ID of the current authenticated User.
     */
    public abstract String getAuthenticatedUserId();

    /**
     * Issues a request to the server to begin authentication and fires
     * a {@code LayerAuthenticationListener.Callback onAuthenticationChallenge(..)} when a nonce is received.
     * The challenge can be answered using {@code answerAuthenticationChallenge(..)}.
     *
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient authenticate();

    /**
     * Deauthenticates this LayerClient, notifies the current User's other devices, and fires a
     * {@code onDeauthenticated(..)} to all registered {@link LayerAuthenticationListener}s.
     *
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient deauthenticate();

    /**
     * Answers the current authentication challenge.
     *
     * @param answer The nonce received by a call to {@code onAuthenticationChallenge(..)} on all registered {@link LayerAuthenticationListener}s.
     */
    public abstract void answerAuthenticationChallenge(String answer);

    /**
     * Registers the given LayerAuthenticationListener with this LayerClient.
     *
     * @param listener The LayerAuthenticationListener to register with this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient registerAuthenticationListener(LayerAuthenticationListener listener);

    /**
     * Unregisters the given LayerAuthenticationListener from this LayerClient, if it is currently registered.
     *
     * @param listener The LayerAuthenticationListener to unregister from this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient unregisterAuthenticationListener(LayerAuthenticationListener listener);

    /* Connection */

    /**
     * Connect to the Layer service.
     *
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient connect();

    /**
     * Disconnect from the Layer service.
     *
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient disconnect();

    /**
     * Registers the given LayerConnectionListener with this LayerClient.
     *
     * @param listener The LayerConnectionListener to register with this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient registerConnectionListener(LayerConnectionListener listener);

    /**
     * Unregisters the given LayerConnectionListener from this LayerClient, if it is currently registered.
     *
     * @param listener The LayerConnectionListener to unregister from this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient unregisterConnectionListener(LayerConnectionListener listener);

    /* Sync */

    /**
     * Registers the given LayerSyncListener with this LayerClient.
     *
     * @param listener The LayerSyncListener to register with this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient registerSyncListener(LayerSyncListener listener);

    /**
     * Unregisters the given LayerSyncListener from this LayerClient, if it is currently registered.
     *
     * @param listener The LayerSyncListener to unregister from this LayerClient.
     * @return This LayerClient, for chaining.
     */
    public abstract LayerClient unregisterSyncListener(LayerSyncListener listener);

    /* Advanced API */

    /**
     * Sets the GCM sender ID.
     *
     * @param gcmSenderId The GCM sender ID.
     * @return The current instance of LayerClient for chaining.
     */
    public abstract LayerClient setGcmSenderId(String gcmSenderId);

    /**
     * Returns the Layer App ID for this LayerClient.
     *
     * @return The Layer App ID for this LayerClient.
     */
    public abstract String getAppId();
}

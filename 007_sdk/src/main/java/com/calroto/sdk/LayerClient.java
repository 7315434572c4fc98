package com.calroto.sdk;

import android.content.Context;
import android.net.Uri;

import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.listeners.LayerTypingIndicatorListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>The <code>LayerClient</code> class manages a session with the LayerSDK service. Clients with access to a LayerAppId
 * can connect to the server to authenticate a user, retrieve messages and to send messages to another user.</p>
 * <p>
 * The following are some of the basic tasks to get started with the Layer Platform using this API:
 * <ul>
 * <li>{@link #newInstance(android.content.Context, java.util.UUID, String) LayerClient.newInstance()} Creates an
 * instance of the LayerClient object. This will be the object used to authenticate and manage the user's login
 * session. </li>
 * <li>{@link LayerClient#isAuthenticated() isAuthenticated()} Determines the current authentication state. </li>
 * <li>{@link LayerClient#connect() connect()} Connect to the Layer services. </li>
 * <li>{@link LayerClient#registerAuthenticationListener(com.calroto.sdk.listeners.LayerAuthenticationListener)
 * registerAuthenticationListener()} Register a listener to get callbacks for when someone needs to be
 * authenticated. </li>
 * <li>{@link #authenticate() authenticate()} Kick off an authentication challenge with the server. The user will be
 * creditialed.</li>
 * <li>{@link #answerAuthenticationChallenge(String) answerAuthenticationChallenge()} Answer a callback from the
 * authentication listener, extending authentication using some third party server. </li>
 * <li>{@link #sendMessage(com.calroto.sdk.messaging.Message) sendMessage()} Send a {@link Message} to one or more
 * participants.</li>
 * <li>{@link #registerEventListener(com.calroto.sdk.listeners.LayerChangeEventListener) registerEventListener()} Register
 * for event callbacks to receive updates for conversations and messages.</li>
 * </ul>
 *
 */
public abstract class LayerClient {

    /**
     * The Enum DeletionMode provides options for how to delete messages/conversations.
     */
    public static enum DeletionMode {
        /**
         * Delete the messages/conversation locally.
         */
        LOCAL,
        /**
         * Delete the messages/conversation on all participating devices.
         */
        ALL_PARTICIPANTS
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Class API
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Create a new instance of the LayerClient.
     *
     * @param appContext the Android application context.
     * @param appId      the Layer AppID to use
     * @param gcmSenderId Google Cloud Messaging sender ID. Only required if using GCM push notifications. Set to null if not using GCM.
     */
    public static LayerClient newInstance(Context appContext, UUID appId, String gcmSenderId) {
        if (appId == null) {
            throw new IllegalArgumentException("Null App ID provided.");
        }

        return LayerClientImpl.create(appContext, appId, gcmSenderId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Conversations
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns a list of URIs referencing all the conversations the authenticated user is participating in. To load
     * conversations use the {@link LayerClient#getConversations(java.util.List) getConversations} method.
     *
     * @return A List of <code>Conversation</code> URIs
     * @see LayerClient#getConversations(java.util.List) getConversations()
     */
    public abstract List<Uri> getConversationIds();

    /**
     * Returns the conversation with the given id, null if no matching conversation was found.
     *
     * @param id the conversation id
     * @return the conversation
     */
    public abstract Conversation getConversation(Uri id);

    /**
     * <p>Returns a list of conversations. To load all conversations associated with the authenticated user, consider
     * using {@link LayerClient#getConversations() getConversations()}. Generally the developer will want to use
     * {@link LayerClient#getConversationIds() getConversationIds()} and use the URIs returned to load specific Conversation
     * objects with this method.</p>
     *
     * @param ids A variable length list of IDs or a List of IDs (List&lt;Uri&gt;)
     * @return A list of all conversations associated with the given list of IDs.
     */
    public abstract List<Conversation> getConversations(List<Uri> ids);

    /**
     * Use to load all the {@link Conversation} instances from persistent storage.
     *
     * @param ids A variable length list of <code>Uri</code> values.
     * @return A list of all conversations associated with the provided IDs.
     */
    public List<Conversation> getConversations(Uri... ids) {
        return getConversations(Arrays.asList(ids));
    }

    /**
     * <p>Returns all the conversations with for which the client is authorized. The more robust query
     * {@link LayerClient#getConversations(java.util.List) getConversations()}.</p>
     *
     * @return all <code>Conversation</code> objects with which this user is associated.
     */
    public abstract List<Conversation> getConversations();

    /**
     * Answers a list of conversations by participant. This search will use the convenience participant
     * property of the Conversation.
     *
     * @param userIds a variable list of user IDs to match exactly
     * @return list of conversations to which the given participants are all associated
     */
    public abstract List<Conversation> getConversationsWithParticipants(List<String> userIds);

    /**
     * Answers a list of conversations by participant. This search will use the convenience participant
     * property of the Conversation.
     *
     * @param userIds a variable list of user IDs to match exactly
     * @return list of conversations to which the given participants are all associated
     */
    public List<Conversation> getConversationsWithParticipants(String... userIds) {
        return getConversationsWithParticipants(Arrays.asList(userIds));
    }

    /**
     * Adds a list of users to the conversation as participants.
     * This information propagates to the other participants in the conversation so refrain from making rapid
     * updates to participants in short temporal proximity as this will create race conditions.
     *
     * @param userIds the users ids
     */
    public abstract void addParticipants(Conversation conversation, List<String> userIds);

    /**
     * Adds a list of users to the conversation as participants.
     * This information propagates to the other participants in the conversation so refrain from making rapid
     * updates to participants in short temporal proximity as this will create race conditions.
     *
     * @param users the users
     */
    public void addParticipants(Conversation conversation, String... users) {
        addParticipants(conversation, Arrays.asList(users));
    }

    /**
     * Removes a list of participants from the conversation.
     * This information propagates to the other participants in the conversation so refrain from making rapid
     * updates to participants in short temporal proximity as this will create race conditions.
     *
     * @param users the users
     */
    public abstract void removeParticipants(Conversation conversation, List<String> users);

    /**
     * Removes a list of participants from the conversation.
     * This information propagates to the other participants in the conversation so refrain from making rapid
     * updates to participants in short temporal proximity as this will create race conditions.
     *
     * @param users the users
     */
    public void removeParticipants(Conversation conversation, String... users) {
        removeParticipants(conversation, Arrays.asList(users));
    }

    /**
     * <p>Deletes the provided conversation according to the deletion mode.</p>
     * <p>If the deletion mode is <code>LOCAL</code> the conversation is deleted on the device only.</p>
     * <p>If the deletion mode is <code>ALL_PARTICIPANTS</code> the conversation is deleted and be deleted
     * on all participant devices. Participants will be notified in accord with the "Global Delete" feature.</p>
     *
     * @param conversation The <code>Conversation</code> to be deleted.
     * @param deletionMode The <code>DeletionMode</code> to apply.
     */
    public abstract void deleteConversation(Conversation conversation, DeletionMode deletionMode);

    /**
     * Equivalent to calling {@link LayerClient#deleteConversation(Conversation, LayerClient.DeletionMode)} with
     * DeletionMode set to <code>LOCAL</code>
     *
     * @param conversation the conversation to be deleted.
     * @deprecated Use more robust @link #deleteConversation(Conversation, LayerClient.DeletionMode)
     */
    @Deprecated
    public abstract void deleteConversation(Conversation conversation);

    public abstract void putMetadataAtKeyPath(Conversation conversation, String keyPath, String value);
    public abstract void putMetadata(Conversation conversation, Map<String, Object> metadata, boolean updateMetadata);
    public abstract void removeMetadataAtKeyPath(Conversation conversation, String keyPath);


    ///////////////////////////////////////////////////////////////////////////
    // Messages
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Send a message to a conversation.
     *
     * @param messageToSend the message to send to a list of participants
     */
    public abstract void sendMessage(Message messageToSend);

    public abstract Integer getUnreadMessageCount(Conversation conversation);

    public abstract void markMessageAsRead(Message message);

    /**
     * Returns a list of the message ids for the conversation.
     *
     * @param conversation Conversation to search for messages
     * @return List of message id uris
     */
    public abstract List<Uri> getMessageIds(Conversation conversation);

    /**
     * Returns the message with the given id.
     *
     * @param messageId the message id
     * @return the message
     */
    public abstract Message getMessage(Uri messageId);

    /**
     * Load the given messages by ID.
     *
     * @param messageIds A variable-length list of Message ID values or a List of Message IDs.
     * @return A list of messages associated with the IDs.
     */
    public abstract List<Message> getMessages(List<Uri> messageIds);

    /**
     * Load the given messages by ID.
     *
     * @param messageIds A variable-length list of Message ID values.
     * @return The complete list of all messages associated with the conversation.
     */
    public List<Message> getMessages(Uri... messageIds) {
        return getMessages(Arrays.asList(messageIds));
    }

    /**
     * Returns all the messages associated with this conversation.
     *
     * @param conversation Conversation to search for messages
     * @return all the messages in the conversation.
     */
    public abstract List<Message> getMessages(Conversation conversation);

    /**
     * <p>Deletes the provided message according to the deletion mode.</p>
     * <p>If the deletion mode is <code>LOCAL</code> the message is deleted on the device only.</p>
     * <p>If the deletion mode is <code>ALL_PARTICIPANTS</code> the message is deleted and be deleted
     * on all participant devices. Participants will be notified in accord with the "Global Delete" feature.</p>
     *
     * @param message The <code>Message</code> to be deleted.
     * @param deletionMode The <code>DeletionMode</code> to apply.
     */
    public abstract void deleteMessage(Message message, DeletionMode deletionMode);

    /**
     * Equivalent to calling {@link LayerClient#deleteMessage(Message, LayerClient.DeletionMode)} with
     * DeletionMode set to <code>LOCAL</code>.
     *
     * @param message the message to be deleted.
     * @deprecated Use more robust @link #deleteMessage(Message, LayerClient.DeletionMode)
     */
    @Deprecated
    public abstract void deleteMessage(Message message);

    /**
     * Sets the metadata of the given message.
     *
     * @param message the message to update
     * @param metadata the metadata to set
     */
    public abstract void setMetadata(Message message, Map<String, String> metadata);

    /**
     * Registers a listener to be called when changes to {@link Conversation} or {@link Message} objects occur.
     *
     * @param listener the {@link com.calroto.sdk.listeners.LayerChangeEventListener} to be registered.
     * @return This <code>LayerClient</code> instance.
     * @see LayerClient#unregisterEventListener(LayerChangeEventListener)
     */
    public abstract LayerClient registerEventListener(LayerChangeEventListener listener);

    /**
     * Unregisters a listener so that it does not receive change updates.
     *
     * @param listener the {@link com.calroto.sdk.listeners.LayerChangeEventListener} to be unregistered.
     * @return This <code>LayerClient</code> instance.
     * @see LayerClient#registerEventListener(LayerChangeEventListener)
     */
    public abstract LayerClient unregisterEventListener(LayerChangeEventListener listener);

    ///////////////////////////////////////////////////////////////////////////
    // Authentication
    ///////////////////////////////////////////////////////////////////////////

    /**
     * <p>Answers the currently authenticated user ID or null if the user has not been
     * authenticated. If the user has not been authenticated, the
     * {@link LayerClient#isAuthenticated()} method will answer false.</p>
     *
     * @return The user ID of the currently authenticated user or null if the user has
     * not been authenticated.
     * @see LayerClient#isAuthenticated()
     */
    public abstract String getAuthenticatedUserId();

    /**
     * Checks whether the client is currently authenticated.
     *
     * @return true if authenticated, false otherwise.
     */
    public abstract boolean isAuthenticated();

    /**
     * Authenticate with the Layer platform, asynchronously responds to registered
     * {@link com.calroto.sdk.listeners.LayerAuthenticationListener}s.
     * This method will trigger the <code>onAuthenticationChallenge</code> method on
     * registered <code>LayerAuthenticationListener</code>s.
     *
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient authenticate();

    /**
     * Deauthenticates the current session, asynchronously responds to registered {@link com.calroto.sdk.listeners.LayerAuthenticationListener}s.
     *
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient deauthenticate();

    /**
     * Presents the <code>LayerClient</code> with the answer to an authentication challenge.
     *
     * @param answerToChallege the answer to a authentication challege.
     */
    public abstract void answerAuthenticationChallenge(String answerToChallege);

    /**
     * Registers a {@link com.calroto.sdk.listeners.LayerAuthenticationListener} with the
     * <code>LayerClient</code>.
     *
     * @param authenticationListener the listener to be added
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient registerAuthenticationListener(LayerAuthenticationListener authenticationListener);

    /**
     * Unregisters a {@link com.calroto.sdk.listeners.LayerAuthenticationListener}.
     *
     * @param authenticationListener the listener to be removed
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient unregisterAuthenticationListener(LayerAuthenticationListener authenticationListener);

    ///////////////////////////////////////////////////////////////////////////
    // Connectivity
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Connects the <code>LayerClient</code> to the Layer service.
     *
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient connect();

    /**
     * Disconnects the <code>LayerClient</code> from the Layer service.
     *
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient disconnect();

    /**
     * Registers a {@link com.calroto.sdk.listeners.LayerConnectionListener} with the
     * <code>LayerClient</code>.
     *
     * @param connectionListener the listener to be added
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient registerConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Unregisters a {@link com.calroto.sdk.listeners.LayerConnectionListener} from the
     * <code>LayerClient</code>.
     *
     * @param connectionListener the listener to be removed
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient unregisterConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Checks if the client is connected to the Layer service or not.
     *
     * @return true if there is an established connection, false otherwise.
     */
    public abstract boolean isConnected();

    /**
     * Checks if the client is in the process of trying to connect the the Layer service or not.
     *
     * @return true if there is an attempting to establish a connection, false otherwise.
     */
    public abstract boolean isConnecting();

    ///////////////////////////////////////////////////////////////////////////
    // Synchronization
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Registers a {@link com.calroto.sdk.listeners.LayerSyncListener} with the <code>LayerClient</code>.
     *
     * @param syncListener the listener to be added
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient registerSyncListener(LayerSyncListener syncListener);

    /**
     * Unregisters a {@link com.calroto.sdk.listeners.LayerSyncListener} from the
     * <code>LayerClient</code>.
     *
     * @param syncListener the listener to be removed
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient unregisterSyncListener(LayerSyncListener syncListener);

    ///////////////////////////////////////////////////////////////////////////
    // Typing Indicator
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sends the specified typing indicator state to the indicated conversation.
     *
     * @param conversation the conversation for which the change occurred
     * @param typingIndicatorState the new indicator state
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient sendTypingIndicator(Conversation conversation, LayerTypingIndicatorListener.TypingIndicator typingIndicatorState);

    /**
     * Registers a {@link com.calroto.sdk.listeners.LayerTypingIndicatorListener}
     * with the <code>LayerClient</code> to be called when a remote participant
     * changes their typing state.
     *
     * @param listener the listener to be registered
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient registerTypingIndicator(LayerTypingIndicatorListener listener);

    /**
     * Unregisters a {@link com.calroto.sdk.listeners.LayerTypingIndicatorListener}.
     *
     * @param listener the listener to be unregistered
     * @return This <code>LayerClient</code> instance.
     */
    public abstract LayerClient unregisterTypingIndicator(LayerTypingIndicatorListener listener);

    ///////////////////////////////////////////////////////////////////////////
    // App ID
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Answers the application ID used to initialize this LayerClient.
     *
     * @return the application ID used to initialize this LayerClient.
     */
    public abstract UUID getAppId();
}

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
 * LayerClient is the client interface to Layer's web services for instant messaging.
 *
 * LayerClient provides ways to send, read, and delete messages; manage participants;
 * and register listeners to respond to LayerClient changes.
 *
 * For more information on messaging, see {@link com.calroto.sdk.messaging.Message}.
 *
 * In order to start sending and receiving messages you need to {@link #newInstance} and then
 * {@link #connect()}.
 *
 * <div class="authentication-example">
 *     <h2>Authentication example:</h2>
 *  <p>In order to provide messaging to your users you will have to provide them with an
 *  identity. This is where authentication comes in.</p>
 *
 *     <pre>
 *
 *    protected void onCreate(Bundle savedInstanceState) {
 *      super.onCreate(savedInstanceState);
 *      //-----------------------------------------------
 *      layerClient = LayerClient.newInstance(this, LAYER_APP_ID, GCM_SENDER_ID);
 *      layerClient
 *          .registerAuthenticationListener(new LayerAuthenticationListener() {
 *              @Override
 *              public void onAuthenticated(LayerClient layerClient, String userId) {
 *                  Log.d(getClass().getSimpleName() + ":onAuthenticated", "AUTHENTICATED: " +
 *                      userId);
 *              }
 *              @Override
 *              public void onDeauthenticated(LayerClient layerClient) {
 *                  Log.e(getClass().getSimpleName() + ":onDeauthenticated", "DEAUTHENTICATED");
 *              }
 *              @Override
 *              public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
 *                  Log.d(getClass().getSimpleName() + ":onAuthenticationChallenge", "NONCE: " +
 *                      nonce);
 *                  RestAdapter restAdapter = new RestAdapter.Builder()
 *                      .setEndpoint("http://{yourDeployedServer}:8080/")
 *                      .setLogLevel(RestAdapter.LogLevel.FULL)
 *                      .build();
 *                  ItemsService itemsService = restAdapter.create(ItemsService.class);
 *                  itemsService.authenticate(
 *                          String.format(
 *                              Locale.US,
 *                              "{userId=%s, nonce=%s, appID=%s}",
 *                              layerClient.getAuthenticatedUserId(),
 *                              nonce,
 *                              layerClient.getAppId()
 *                          ),
 *                          new Callback&lt;Response&gt;() {
 *                              @Override
 *                              public void success(Response response, Response response2) {
 *                                  Log.i(this.getClass().getSimpleName(), "Success: " + response2);
 *                                  layerClient.answerAuthenticationChallenge(
 *                                      response.getBody().toString());
 *                              }
 *                              @Override
 *                              public void failure(RetrofitError error) {
 *                                  Log.e(this.getClass().getSimpleName(), "Error: " + error);
 *                              }
 *                          }
 *                  );
 *              }
 *              @Override
 *              public void onAuthenticationError(LayerClient layerClient,
 *                                                LayerException exception) {
 *                 Log.e(this.getClass().getSimpleName(), "ERROR: " + exception);
 *              }
 *          }
 *        );
 *        layerClient
 *              .registerConnectionListener(new LayerConnectionListener() {
 *                  @Override
 *                  public void onConnectionConnected(LayerClient layerClient) {
 *                      Log.d(getClass().getSimpleName() + ":onConnectionConnected", "CONNECTED");
 *                      layerClient.authenticate();
 *                  }
 *                  @Override
 *                  public void onConnectionDisconnected(LayerClient layerClient) {
 *                      Log.e(getClass().getSimpleName() + ":onConnectionDisconnected",
 *                           "DISCONNECTED");
 *                  }
 *                  @Override
 *                  public void onConnectionError(LayerClient layerClient,
 *                           LayerException exception) {
 *                      Log.e(getClass().getSimpleName() + ":onConnectionError",
 *                          exception.getMessage());
 *                  }
 *             });
 *              layerClient.connect();
 *             //-----------------------------------------------
 *         }
 *      }
 *     </pre>
 * </div>
 */
abstract public class LayerClient {

    /**
     * Returns a new LayerClient instance, operating in the context of the specified
     * {@code appId}.
     *
     * @param context Android context
     * @param appId Layer Application UUID for this instance
     * @param gcmSenderId Google Cloud Messaging sender id
     * @return LayerClient instance
     * @throws IllegalArgumentException if {@code appId} is null
     */
    public static LayerClient newInstance(Context context, UUID appId, String gcmSenderId) {
        // A null app id is rejected here, before any implementation is created, so the factory
        // below never receives one. The context and the GCM sender id are passed on without any
        // check at this level.
        if (appId == null) {
            throw new IllegalArgumentException("Null App ID provided.");
        }
        // Every public instance comes from this factory. Callers only ever hold the abstract type,
        // so the behaviour of every abstract method below is decided by the object it returns.
        return LayerClientImpl.create(context, appId, gcmSenderId);
    }

    /**
     * Chosen per call by deleteConversation and deleteMessage. LOCAL affects only this device, and
     * ALL_PARTICIPANTS also deletes for every other participant. The deprecated overloads take no
     * mode, so the implementation picks one for them.
     */
    public enum DeletionMode {
        /**
         * Delete from local device only.
         */
        LOCAL,

        /**
         * Delete locally and remotely such that all participants delete.
         */
        ALL_PARTICIPANTS
    }

    /**
     * Retrieves a list of conversations known to this {@code LayerClient} for the
     * current authenticated user.
     *
     * @return List of Conversation objects for the current authenticated user.
     */
    abstract public List<Conversation> getConversations();

    /**
     * Returns the list of {@link Uri} identifiers for the {@link Conversation} history
     * known to this {@code LayerClient}.
     *
     * @return List of {@link Conversation} identifiers.
     * @see #getConversation(Uri)
     */
    abstract public List<Uri> getConversationIds();

    /**
     * Returns the conversation for the given {@code conversationId}.
     *
     * @param conversationId {@link Uri} identifying the {@link Conversation} to retrieve.
     *
     * @return Retrieved {@link Conversation}.
     * @see #getConversationIds()
     * @see #getConversations(List)
     */
    abstract public Conversation getConversation(Uri conversationId);

    /**
     * Returns a list of {@code Conversation} objects for the given {@code conversationIds}.
     *
     * @param conversationIds List of {@link Uri} identifiers for which to retrieve
     * {@link Conversation} objects.
     *
     * @return List of Conversation objects.
     * @see #getConversationIds()
     * @see #getConversation(Uri)
     */
    abstract public List<Conversation> getConversations(List<Uri> conversationIds);

    /**
     * Returns a list of {@code Conversation} objects for the given {@code conversationIds}.
     *
     * @param conversationIds Array of {@link Uri} identifiers for which to retrieve
     * {@link Conversation} objects.
     *
     * @return List of Conversation objects.
     * @see #getConversationIds()
     * @see #getConversation(Uri)
     */
    public List<Conversation> getConversations(Uri... conversationIds) {
        // Wraps the varargs array in a fixed-size list view over the same array and hands it to
        // the List overload. A call with no arguments never reaches this method: Java prefers the
        // no-argument getConversations(), which returns every conversation rather than none. Only
        // an explicit empty array arrives here, as an empty list. A bare null argument does not
        // compile, because both this and the List overload accept it.
        return getConversations(Arrays.asList(conversationIds));
    }

    /**
     * Returns the conversations for the given {@code participants}.
     *
     * @param participants List of user IDs to search with.
     *
     * @return List of found Conversations.
     * @see #getConversations(List)
     */
    abstract public List<Conversation> getConversationsWithParticipants(List<String> participants);

    /**
     * Returns the conversations for the given {@code participants}.
     *
     * @param participants Array of user IDs to search with.
     *
     * @return List of found Conversations.
     * @see #getConversations(List)
     */
    public List<Conversation> getConversationsWithParticipants(String... participants) {
        // Same delegation as the Uri overload. With no arguments an empty list is passed on, so
        // what an empty participant set matches is decided by the List overload. A bare null does
        // not compile, as both overloads accept it.
        return getConversationsWithParticipants(Arrays.asList(participants));
    }

    /**
     * Adds the given {@code participants} to an existing {@code conversation}.
     *
     * @param conversation The conversation to which {@code participants} will be added.
     * @param participants List of user IDs to add to the conversation.
     *
     * @see #removeParticipants(Conversation, List)
     */
    abstract public void addParticipants(Conversation conversation, List<String> participants);

    /**
     * Adds the given {@code participants} to an existing {@code conversation}.
     *
     * @param conversation The conversation to which {@code participants} will be added.
     * @param participants Array of user IDs to add to the conversation.
     *
     * @see #removeParticipants(Conversation, List)
     */
    public void addParticipants(Conversation conversation, String... participants) {
        // The list handed on is a fixed-size view of the caller's array, not a copy. Adding to it
        // or removing from it throws UnsupportedOperationException. A call with no participants
        // passes an empty list.
        addParticipants(conversation, Arrays.asList(participants));
    }

    /**
     * Removes the given {@code participants} from an existing {@code conversation}
     *
     * @param conversation The conversation from which {@code participants} will be removed.
     * @param participants List of user IDs to remove from the conversation.
     *
     * @see #addParticipants(Conversation, List)
     */
    abstract public void removeParticipants(Conversation conversation, List<String> participants);

    /**
     * Removes the given {@code participants} from an existing {@code conversation}
     *
     * @param conversation The conversation from which {@code participants} will be removed.
     * @param participants Array of user IDs to remove from the conversation.
     *
     * @see #addParticipants(Conversation, List)
     */
    public void removeParticipants(Conversation conversation, String... participants) {
        // Mirror of addParticipants. The array is wrapped, not copied, so writes to the caller's
        // array show through the list while the List overload is still using it.
        removeParticipants(conversation, Arrays.asList(participants));
    }

    /**
     * Deletes the given {@code conversation}.
     *
     * @param conversation {@link Conversation} to delete.
     * @param deletionMode {@link DeletionMode} to use when deleting.
     */
    abstract public void deleteConversation(Conversation conversation, DeletionMode deletionMode);

    /**
     * Deletes the given {@code conversation}.
     *
     * @param conversation {@link Conversation} to delete.
     * @see #deleteConversation(Conversation, DeletionMode)
     */
    @Deprecated
    abstract public void deleteConversation(Conversation conversation);

    /**
     * Sends a message represented by the {@code message} object to all of the participants
     * associated with the {@code message}'s {@link com.calroto.sdk.messaging.Conversation}.
     *
     * @param message LayerClient message object to send to participants
     */
    abstract public void sendMessage(Message message);

    /**
     * Indicate to Layer that this {@link Message message} is read by this client.
     *
     * @param message {@link Message} to mark as read.
     */
    abstract public void markMessageAsRead(Message message);

    /**
     * Returns the message identifiers for all messages associated with the
     * {@code conversation}.
     *
     * @param conversation {@link Conversation} conversation object containing the messages
     * @return List of {@link Message} identifiers for all the messages associated with
     * the {@code conversation}.
     * @see #getMessages(Conversation)
     * @see #getMessage(Uri)
     */
    abstract public List<Uri> getMessageIds(Conversation conversation);

    /**
     * Gets a list of messages associated with the given {@code conversation}.
     *
     * @param conversation {@link Conversation} from which to retrieve messages.
     *
     * @return List of messages associated with the requested {@code conversation}.
     * @see #getMessageIds(Conversation)
     * @see #getMessage(Uri)
     */
    abstract public List<Message> getMessages(Conversation conversation);

    /**
     * Returns the {@link Message} identified by the {@code messageId}.
     *
     * @param messageId {@link Uri} message identifier for message to retrieve.
     * @return The requested message
     * @see #getMessageIds(Conversation)
     * @see #getMessages(Conversation)
     */
    abstract public Message getMessage(Uri messageId);

    /**
     * Returns a list of {@link Message} identified by the list of provided message IDs.
     *
     * @param messageIds List of {@link Uri} message identifiers for which to retrieve
     * {@link Message}
     *
     * @return List of {@code Messages} for the provided {@code messageIds}.
     */
    abstract public List<Message> getMessages(List<Uri> messageIds);

    /**
     * Returns a list of {@link Message} identified by the list of provided message IDs.
     *
     * @param messageIds Array of {@link Uri} message identifiers for which to retrieve
     * {@link Message}
     *
     * @return List of {@code Messages} for the provided {@code messageIds}.
     */
    public List<Message> getMessages(Uri... messageIds) {
        // Unlike getConversations, there is no no-argument getMessages, so a call with no
        // arguments lands here and passes an empty list. A bare null does not compile, since the
        // Conversation, List and array overloads all accept it.
        return getMessages(Arrays.asList(messageIds));
    }

    /**
     * Deletes the given {@code message}.
     *
     * @param message {@link Message} to delete.
     * @param deletionMode {@link DeletionMode} to use when deleting.
     */
    abstract public void deleteMessage(Message message, DeletionMode deletionMode);

    /**
     * Deletes the given {@code message}.
     *
     * @param message {@link Message} to delete.
     * @see #deleteMessage(Message, DeletionMode)
     */
    @Deprecated
    abstract public void deleteMessage(Message message);

    /**
     * Updates the provided {@code metadata} on the given {@code message}.
     *
     * @param message {@link Message} Layer message object to set the metadata on.
     * @param metaData Map with the metadata to set on the {@code message}
     */
    abstract public void setMetadata(Message message, Map<String,String> metaData);

    /**
     * Registers the provided {@code LayerChangeEventListener}.
     *
     * @param listener LayerChangeEventListener to register with this client.
     */
    abstract public LayerClient registerEventListener(LayerChangeEventListener listener);

    /**
     * Unregisters the provided {@code LayerChangeEventListener}
     *
     * @param listener LayerChangeEventListener to unregister from this client.
     */
    abstract public LayerClient unregisterEventListener(LayerChangeEventListener listener);

    /**
     * The class example reads this inside onAuthenticationChallenge to build the request it sends
     * to the app's own server.
     */
    abstract public String getAuthenticatedUserId();

    /**
     * Returns a plain flag rather than this client, so it cannot be chained the way authenticate
     * and deauthenticate can.
     */
    abstract public boolean isAuthenticated();

    /**
     * Returns this client for chaining. In the class example it is called from
     * onConnectionConnected, so connect() has already succeeded. The outcome reaches the
     * registered authentication listeners, and a nonce must be answered through
     * answerAuthenticationChallenge.
     */
    abstract public LayerClient authenticate();

    /**
     * Chainable like authenticate. Authentication listeners expose onDeauthenticated for this
     * state change.
     */
    abstract public LayerClient deauthenticate();

    /**
     * After a call to {@link LayerAuthenticationListener#onAuthenticationChallenge}
     * use {@code answerAuthenticationChallenge} once the nonce has been answered
     * by your service and is ready to pass the signed nonce (identity token) back to Layer.
     *
     * @param identityToken to answer the nonce with.
     */
    abstract public void answerAuthenticationChallenge(String identityToken);

    /**
     * Registers the provided {@code LayerAuthenticationListener} with LayerClient.
     *
     * @param authenticationListener LayerAuthenticationListener to register.
     */
    abstract public LayerClient registerAuthenticationListener(LayerAuthenticationListener authenticationListener);

    /**
     * Unregisters the provided {@code LayerAuthenticationListener} from LayerClient.
     *
     * @param authenticationListener LayerAuthenticationListener to unregister.
     */
    abstract public LayerClient unregisterAuthenticationListener(LayerAuthenticationListener authenticationListener);

    /**
     * Tells the LayerClient to start trying to connect to Layer.
     *
     * @return LayerClient, chainable
     */
    abstract public LayerClient connect();

    /**
     * Attempts to disconnect the Layer Client from the server.
     *
     * @return LayerClient, chainable
     */
    abstract public LayerClient disconnect();

    /**
     * Registers the LayerConnectionListener with the LayerClient for Connection callbacks
     *
     * @param connectionListener LayerConnectionListener to register.
     */
    abstract public LayerClient registerConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Unregisters the LayerConnectionListener.
     *
     * @param connectionListener LayerConnectionListener to unregister.
     */
    abstract public LayerClient unregisterConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Returns true if LayerClient is connected to the Layer network.
     *
     * @return true if client is connected
     */
    abstract public boolean isConnected();

    /**
     * Returns true if LayerClient is trying to connect to Layer.
     *
     * @return true if client is connecting
     */
    abstract public boolean isConnecting();

    /**
     * Registers a LayerSyncListener with this LayerClient.
     *
     * @param syncListener {@link com.calroto.sdk.listeners.LayerSyncListener} to receive sync
     * notifications.
     */
    abstract public LayerClient registerSyncListener(LayerSyncListener syncListener);

    /**
     * Unregisters a LayerSyncListener with this LayerClient.
     *
     * @param syncListener {@link com.calroto.sdk.listeners.LayerSyncListener} to stop receiving sync
     * notifications.
     */
    abstract public LayerClient unregisterSyncListener(LayerSyncListener syncListener);

    /**
     * Returns the App Identifier provided at the initial creation of this {@code LayerClient}.
     *
     * @return LayerClient app identifier.
     */
    abstract public UUID getAppId();
}

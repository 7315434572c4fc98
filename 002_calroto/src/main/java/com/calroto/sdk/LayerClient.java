package com.calroto.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerObjectExceptionListener;
import com.calroto.sdk.listeners.LayerPolicyListener;
import com.calroto.sdk.listeners.LayerProgressListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.listeners.LayerTypingIndicatorListener;
import com.calroto.sdk.internal.ClientFactory;
import com.calroto.sdk.internal.util.AppIdParser;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.policy.Policy;
import com.calroto.sdk.query.ListViewController;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.Queryable;
import com.calroto.sdk.query.RecyclerViewController;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The LayerClient class is the starting point for using the Layer SDK.
 * <br/>
 * Its main purposes are:
 * <ul>
 *     <li>Authenticating with Layer</li>
 *     <li>Querying and updating Conversations, Messages, MessageParts, Identities, etc.</li>
 *     <li>Sending and receiving messages</li>
 *     <li>Managing notifications</li>
 * </ul>
 * <br/>
 * This is an abstract class, that you cannot instantiate directly.
 * For more information see {@link #newInstance(Context, String, Options)}
 */
public abstract class LayerClient {

    /**
     * One tag for every log line from this class, including the two written by newInstance.
     */
    private static final Logger.Tag logger = Logger.tagFor(LayerClient.class);

    /**
     * Returns a new instance of LayerClient.
     *
     * @param layerAppId  Your App ID.
     * @return Your new instance of LayerClient
     */
    public static LayerClient newInstance(Context context, String layerAppId) {
        // Goes through the full overload, so defaults are validated and logged the same way as
        // explicit options.
        return newInstance(context, layerAppId, new Options());
    }

    /**
     * Returns a new instance of LayerClient.  If you are testing out the SDK, see {@link LayerClient.Options} for
     * how you can optionally include your Google Cloud Messaging Sender ID in the options.
     *
     * @param layerAppId  Your App ID.
     * @param options     See {@link LayerClient.Options}
     * @return Your new instance of LayerClient
     */
    public static LayerClient newInstance(Context context, String layerAppId, Options options) {
        // The message is built before the null check below; string concatenation turns a null ID
        // into "null" instead of throwing. The isLoggable guard skips building the string when
        // that level is off.
        if (Logger.isLoggable(4)) Logger.info(logger, "Creating new Layer client, layerAppId: " + layerAppId + " " + options);
        // Checked before parsing so that a null ID fails with its own message rather than inside
        // AppIdParser.
        if (layerAppId == null) {
            throw new IllegalArgumentException("Null App ID provided.");
        }
        Uri appId;
        try {
            appId = AppIdParser.parse(layerAppId);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is rewrapped, with the expected form and the original
            // as its cause. Any other exception from the parser passes through unchanged.
            throw new IllegalArgumentException("App ID has wrong format, expected form is: 'layer:///apps/[staging|production]/[UUID]'", e);
        }
        // A null options argument means all defaults, the same as the two-argument overload.
        if (options == null) {
            options = new Options();
        } else {
            // Copied so that later changes to the caller's Options do not reach the client.
            // Object.clone is shallow, so the autoDownloadMimeTypes collection is still shared
            // with the caller and changes to it show through.
            options = options.clone();
        }
        options.validate();

        // Options reach the factory only after the null default or the copy above, so the client
        // never holds the caller's own instance.
        LayerClient client = ClientFactory.newClient(context, appId, options);

        if (Logger.isLoggable(4)) Logger.info(logger, client.toString());
        return client;
    }

    /**
     * Returns true if this instance of LayerClient is closed.
     *
     *
     * A instance becomes closed when close() is called, or when releated instance of Application is destroyed.
     * Closed instances cannot be opened again.
     *
     *
     *
     * @return Whether or not this instance is closed.
     */
    public abstract boolean isClosed();

    /**
     * Closes the current instance. You can manually call this to demonstrate the behavior of instance not superviseed by Application.
     */
    public abstract void close();

    /**
     * Call this method from the <code>onCreate</code> method of your application class.
     *
     * Doing this ensures that close gets called when your Android Application gets destroyed
     */
    public static void applicationCreated(Application application) {
        // Registers the application with the factory so that clients are closed when it is
        // destroyed. It has to run from Application.onCreate to cover every client created later.
        ClientFactory.applicationCreated(application);
    }

    /**
     * Creates a new Conversation with the given participants and default options.
     *
     * @param participants List of User IDs to be participants of this Conversation
     * @return The new Conversation.
     * @throws NullPointerException if no participants are provided
     * @see {@link #newConversation(ConversationOptions, List)}
     */
    public Conversation newConversation(List<String> participants) {
        // New default ConversationOptions on every call, so no settings carry over between
        // conversations.
        return newConversation(new ConversationOptions(), participants);
    }

    /**
     * Creates a new Conversation with the given participants and default options.
     *
     * @param participants User IDs to be participants of this Conversation
     * @return The new Conversation.
     * @throws NullPointerException if no participants are provided
     * @see {@link #newConversation(ConversationOptions, List)}
     */
    public Conversation newConversation(String... participants) {
        // Arrays.asList gives a fixed-size list backed by the varargs array. No arguments give an
        // empty list, which makes the authenticated user the only participant. An explicit null
        // array throws NullPointerException.
        return newConversation(new ConversationOptions(), Arrays.asList(participants));
    }

    /**
     * Creates a new Conversation with the given participants and options.
     *
     * @param participants List of User IDs to be participants of this Conversation
     * @return The new Conversation.
     * @throws NullPointerException if no participants are provided
     * @see {@link #newConversation(ConversationOptions, List)}
     */
    public Conversation newConversation(ConversationOptions options, String... participants) {
        // Same fixed-size, array-backed list as the other varargs overloads; a null array throws
        // NullPointerException before the abstract method runs.
        return newConversation(options, Arrays.asList(participants));
    }

    /**
     * Creates a new Conversation with the given participants and options.
     * <ul>
     *     <li>If you want to create a conversation with the authenticated user as the only participant, just provide an empty list.</li>
     *     <li>You can create a new Distinct Conversation with the same participants as an existing Distinct Conversation,
     *     but none of the Conversation's IDs should match.</li>
     *     <li>If you create a new Conversation with all the same participants as an existing Conversation,
     *     but set distinct to false, then a <strong>new</strong> Conversation will be created.</li>
     * </ul>
     *
     * @param participants List of User IDs to be participants of this Conversation
     * @param options      Options for this Conversation
     * @return The new Conversation.
     * @throws NullPointerException if no participants are provided
     */
    public abstract Conversation newConversation(ConversationOptions options, List<String> participants);

    /**
     * Returns the IDs of each Conversation visible to the authenticated user.
     *
     * @return IDs of visible Conversations
     */
    public abstract List<Uri> getConversationIds();

    /**
     * Returns the Conversation with the given id, or null if none exists.
     *
     * @param conversationId Conversation ID.
     * @return Returns the specified Conversation, or null.
     */
    public abstract Conversation getConversation(Uri conversationId);

    /**
     * Returns the Conversation(s) with the given ids, or an empty list if none exist.  If at least one
     * Conversation exists, then the result will have at least one Conversation.
     *
     * @param conversationIds Conversation ID.
     * @return Returns the specified Conversation, or empty list.
     */
    public abstract List<Conversation> getConversations(List<Uri> conversationIds);

    /**
     * Returns the Conversation(s) with the given ids, or an empty list if none exist.  If at least one
     * Conversation exists, then the result will have at least one Conversation.
     *
     * @param conversationIds Conversation ID.
     * @return Returns the specified Conversation, or empty list.
     */
    public List<Conversation> getConversations(Uri... conversationIds) {
        // The list is fixed-size and backed by the varargs array. No arguments give an empty list,
        // which the abstract method answers with an empty result.
        return getConversations(Arrays.asList(conversationIds));
    }

    /**
     * Returns a List of conversations associated with the authenticated user, or an empty list.
     * The list is ordered by most recent Message activity.
     *
     * @return List of ordered Conversations
     */
    public abstract List<Conversation> getConversations();

    /**
     * Returns a List of Distinct conversations that include the specific participants.
     *
     * @param participants Participant IDs
     * @return List of distinct conversations that include the requested participants
     */
    public abstract List<Conversation> getConversationsWithParticipants(List<String> participants);

    /**
     * Returns a List of Distinct conversations that include the specific participants.
     *
     * @param participants Participant IDs
     * @return List of distinct conversations that include the requested participants
     */
    public List<Conversation> getConversationsWithParticipants(String... participants) {
        // Fixed-size list backed by the varargs array; a null array throws NullPointerException
        // here.
        return getConversationsWithParticipants(Arrays.asList(participants));
    }

    /**
     * Creates a new Message to be sent to a Conversation.
     * <ul>
     * <li>The simplest use case is creating a Message with a single MessagePart with mimetype text/plain, see {@link #newMessagePart(String)}</li>
     * <li>If you provide no message parts, a message part will be generated with mimetype text/plain and empty text.</li>
     * <li>Only one message part can be inlined in the message</li>
     * <li>The message parts in a message can exceed 1kb in size total</li>
     * </ul>
     *
     * @param parts List of MessageParts for the message.
     * @return New Message
     */
    public abstract Message newMessage(MessageOptions options, List<MessagePart> parts);

    /**
     * Creates a new Message to be sent to a Conversation.
     * <ul>
     * <li>The simplest use case is creating a Message with a single MessagePart with mimetype text/plain, see {@link #newMessagePart(String)} </li>
     * <li>If you provide no message parts, a message part will be generated with mimetype text/plain and empty text.</li>
     * <li>Only one message part can be inlined in the message</li>
     * <li>The message parts in a message can exceed 1kb in size total</li>
     * </ul>
     *
     * @param parts List of MessageParts for the message.
     * @return New Message
     */
    public Message newMessage(MessageOptions options, MessagePart... parts) {
        // No parts give an empty list, which the documented behaviour turns into a single empty
        // text/plain part.
        return newMessage(options, Arrays.asList(parts));
    }

    /**
     * Creates a new Message with the given MessageParts to be sent to a Conversation.
     *
     * @param parts List of MessageParts for the message.
     * @return New Message
     */
    public Message newMessage(List<MessagePart> parts) {
        // New default MessageOptions on every call.
        return newMessage(new MessageOptions(), parts);
    }

    /**
     * Creates a new Message with the given MessageParts to be sent to a Conversation.
     *
     * @param parts MessageParts for the message.
     * @return New Message
     */
    public Message newMessage(MessagePart... parts) {
        // Both defaults apply: new MessageOptions and a fixed-size list over the varargs array.
        return newMessage(new MessageOptions(), Arrays.asList(parts));
    }

    public abstract MessagePart newMessagePart(String mimeType, byte[] content);

    public abstract MessagePart newMessagePart(String mimeType, InputStream stream, long size);

    /**
     * Creates a new MessagePart, which contains a text string with mimetype=text/plain
     *
     * @param text the text for the new message.
     * @return New Message part, only valid when used inside a call to {@link #newMessage(MessageOptions, List)}
     */
    public MessagePart newMessagePart(String text) {
        try {
            // UTF-8 must exist on every Java platform, so the catch is not expected to run. A null
            // text throws NullPointerException from getBytes.
            return newMessagePart("text/plain", text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Only the message of the encoding exception is kept, not the exception as a cause.
            throw new IllegalStateException("No UTF-8 encoding: " + e.getMessage());
        }
    }

    /**
     * Get the Message ids for the provided conversation
     *
     * @param conversation Conversation to query
     * @return IDs of selected Messages
     */
    public abstract List<Uri> getMessageIds(Conversation conversation);

    /**
     * Returns Message with the given id.  If no Message exists, or the id was not a MessageId, the method returns null.
     *
     * @param messageId Message ID.
     * @return Specified Message or null.
     */
    public abstract Message getMessage(Uri messageId);

    /**
     * Get the messages which have ids in the provided list
     *
     * @param messageIds IDs of selected Messages
     * @return Selected messages, or an empty list.
     */
    public abstract List<Message> getMessages(List<Uri> messageIds);

    /**
     * Get the messages which have ids in the provided array
     *
     * @param messageIds IDs of selected Messages
     * @return Selected messages, or an empty list.
     */
    public List<Message> getMessages(Uri... messageIds) {
        // Fixed-size list backed by the varargs array; an explicit null array throws
        // NullPointerException.
        return getMessages(Arrays.asList(messageIds));
    }

    /**
     * Returns an ordered List of Messages for the given Conversation.  If no Messages exist for that Conversation,
     * the returned list is empty.  The messages are ordered from most recent to least recent.
     *
     * @param conversation Given Conversation.
     * @return List of messages from the given Conversation.
     */
    public abstract List<Message> getMessages(Conversation conversation);

    /**
     * Registers a {@link LayerProgressListener} to receive progress updates for various transfer actions with a specific
     * message.
     */
    public abstract LayerClient registerProgressListener(MessagePart part, LayerProgressListener listener);

    /**
     * Unregisters a {@link LayerProgressListener} to receive progress updates for various transfer actions with a specific
     * message.
     */
    public abstract LayerClient unregisterProgressListener(MessagePart part, LayerProgressListener listener);

    /**
     * Returns the Layer object requested by the given id.  If no Layer object with the given id is found,
     * the method returns null.
     *
     * @param id ID of requested object.
     * @return Whatever was found for the given id.
     */
    public abstract Queryable get(Uri id);

    /**
     * Returns the results of the query in the requested format
     *
     * @param query Query for the desired objects
     * @return selected items from the query
     */
    public abstract List executeQuery(Query<? extends Queryable> query, Query.ResultType returnType);

    /**
     * Returns the objects selected by the query, as a list of IDS.
     *
     * @param query Query for the desired IDs./
     * @return IDs of the objects selected by the query.
     */
    public abstract List<Uri> executeQueryForIds(Query<? extends Queryable> query);

    /**
     * Returns the objects selected by the query as a List of objects.
     *
     * @param query Query for the desired objects.
     * @return Objects selected by the query.
     */
    public abstract List<? extends Queryable> executeQueryForObjects(Query<? extends Queryable> query);

	/**
	 * Returns the number of items that were selected by the query.
	 *
	 * @param query Query for the desired objects.
	 * @return Number of items selected by the query.
	 */
	public abstract Long executeQueryForCount(Query<? extends Queryable> query);

    /**
     * Returns a new RecyclerViewController for binding to a RecyclerView with items matching the
     * provided interface.  Note that the default data Source of a RecyclerViewController
     * can be bound to an Adapter to drive a RecyclerView.
     *
     * @param query of objects for the RecyclerViewController.
     * @param callback Callback for change events
     * @param ids Given IDs of objects
     * @return RecyclerViewController with the desired items.
     */
    public abstract <T extends Queryable> RecyclerViewController<T> newRecyclerViewController(Query<T> query, Collection<String> ids, RecyclerViewController.Callback callback);

    /**
     * Returns a new ListViewController for binding to a ListView with items matching the provided interface.  Note that
     * the data Source of a ListViewController can be bound to an AdapterView to drive a ListView.
     *
     * @param query of objects for the RecyclerViewController.
     * @param callback Callback for change events
     * @param ids Given query of objects to use as the source data for the ViewController.
     * @return ListViewController with the desired items.
     */
    public abstract <T extends Queryable> ListViewController<T> newListViewController(Query<T> query, Collection<String> ids, ListViewController.Callback callback);

    /**
     * Registers a {@link LayerChangeEventListener} to receive updates for various Layer state changes.
     *
     * @param listener Listener to register.
     * @return This LayerClient for chaining.
     */
    public abstract LayerClient registerEventListener(LayerChangeEventListener listener);

    /**
     * Unregisters a {@link LayerChangeEventListener} from receiving updates.
     *
     * @param listener Listener to unregister.
     * @return This LayerClient for chaining.
     */
    public abstract LayerClient unregisterEventListener(LayerChangeEventListener listener);

    /**
     * Returns whether or not LayerClient is currently authenticated.  Note that if LayerClient is
     * authenticated, but connection to the Layer service is dropped, isAuthenticated will continue to return true.
     * LayerClient will automatically attempt to reconnect in such cases regardless of the state of
     * isAuthenticated.
     * <p/>
     * To determine whether LayerClient is currently connected, see {@link #isConnected()}.
     *
     * @return true if an authenticated session exists, false otherwise.
     */
    public abstract boolean isAuthenticated();

    /**
     * Returns whether or not LayerClient is currently connected to Layer.
     */
    public abstract boolean isConnected();

    /**
     * Returns whether or not the client is currently connecting to Layer.
     */
    public abstract boolean isConnecting();

    /**
     * Returns the authenticated user's ID.
     * If the client is not authenticated, this will return null.
     */
    public abstract String getAuthenticatedUserId();

    /**
     * Begins an asynchronous authentication to use already stored or obtained credentials.
     * Credentials are stored after the first authentication, so re-running it will try to use
     * the available credentials. If authentication fails, then you can clear the given
     * credentials by deauthenticating the client by calling {@link #deauthenticate()}.
     * <br/>
     * The authentication handshake proceeds as follows:
     * <ol>
     * <li>{@link LayerAuthenticationListener#onAuthenticationChallenge(LayerClient, String)} is called with a nonce provided by the SDK/li>
     * <li>The App passes the given nonce to it's backend which generates an Identity Token by passing the nonce to Layer.</li>
     * <li>The backend responds with the Identity Token, and the App calls {@link #answerAuthenticationChallenge(String)}</li>
     * <li>If the Identity Token is valid, {@link LayerAuthenticationListener#onAuthenticated(LayerClient, String)} is called.</li>
     * </ol>
     */
    public abstract LayerClient authenticate();

    /**
     * Deauthenticates the client.  This unauthenticates the user, and clears the client of any cached credentials.
     */
    public abstract LayerClient deauthenticate();

    /**
     * Continues the authentication handshake started by {@link #authenticate()}.
     *
     * @param nonce Nonce from on onAuthenticationChallenge callback.
     */
    public abstract void answerAuthenticationChallenge(String nonce);

    /**
     * Registers a listener for {@link LayerAuthenticationListener} methods.
     *
     * @param listener Listener to be registered.
     * @return LayerClient that this listener was registered to.
     */
    public abstract LayerClient registerAuthenticationListener(LayerAuthenticationListener listener);

    /**
     * Unregisters a listener for {@link LayerAuthenticationListener} methods.
     *
     * @param listener Listener to be unregistered
     * @return LayerClient that this listener was unregistered from.
     */
    public abstract LayerClient unregisterAuthenticationListener(LayerAuthenticationListener listener);

    /**
     * Starts LayerClient's connection to the Layer service.  Connection is asynchronous, and when complete,
     * {@link LayerConnectionListener#onConnected(LayerClient)} will be called as a result of a successful connection.
     * If connection fails, then {@link LayerConnectionListener#onConnectionError(LayerClient, LayerException)}
     * will be called.
     * <p/>
     * Note that calling connect is only effective if the user is already authenticated.  Otherwise, you
     * will need to first authenticate the user by invoking {@link LayerClient#authenticate()}, and {@link LayerClient#connect()} afterward.  Currently
     * {@link #authenticate()} automatically tries to connect the client if the user completes
     * authentication and connection has not yet been initiated.
     */
    public abstract LayerClient connect();

    /**
     * Disconnects LayerClient from the Layer service.
     */
    public abstract LayerClient disconnect();

    /**
     * Registers a listener for {@link LayerConnectionListener} methods.
     *
     * @param connectionListener Listener to be registered
     * @return LayerClient that this listener was registered to.
     */
    public abstract LayerClient registerConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Unregisters a listener for {@link LayerConnectionListener} methods.
     *
     * @param connectionListener Listener to be unregistered.
     * @return LayerClient that this listener was unregistered from.
     */
    public abstract LayerClient unregisterConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Register a listener to receive information about synchronization operations.
     */
    public abstract LayerClient registerSyncListener(LayerSyncListener syncListener);

    /**
     * Unregister a listener to receive information about synchronization operations.
     */
    public abstract LayerClient unregisterSyncListener(LayerSyncListener syncListener);

    /**
     * Sets the size in bytes for determining whether MessagePart content should automatically be downloaded.
     * Mime types are set by using {@link #setAutoDownloadMimeTypes(java.util.Collection)};
     *
     * @param bytes File size
     */
    public abstract LayerClient setAutoDownloadSizeThreshold(long bytes);

    /**
     * Returns the maximum size for which a MessagePart is automatically downloaded.
     *
     * @return The maximum size for which a MessagePart can be downloaded automatically.
     */
    public abstract long getAutoDownloadSizeThreshold();

    /**
     * Set the mime types which should be automatically downloaded.
     * Mime types are filtered by file size by using {@link #setAutoDownloadSizeThreshold(long)}.
     *
     * @param mimeTypes Mime types to filter
     */
    public abstract LayerClient setAutoDownloadMimeTypes(Collection<String> mimeTypes);

    /**
     * Returns the mime types which should be automatically downloaded.
     *
     * @return The mime types which should be automatically downloaded.
     */
    public abstract Set<String> getAutoDownloadMimeTypes();

    /**
     * Defines how big the disk cache can grow before old contents are evicted and replaced by new
     * contents.
     * <ul>
     * <li>Applies only to content cache, does not include any DB storage.</li>
     * <li>Does not include transient Messages.</li>
     * <li>Compares `size` against that returned by calculateDiskUtilization and
     * {@code freePurgeableDiskSpace} to determine whether to delete content on insertion.</li>
     * <li>Zero means disable cache purging and may use as much disk as you have available.</li>
     * <li>Setting a non-zero capacity relinquishes control of the cache to the SDK and it
     * immediately begins watching utilization and deleting as needed based on last access date.</li>
     * <li>This is not a guarantee that personal data will not remain in the cache when deleted;
     * it is only an attempt to curate it in good faith.</li>
     * </ul>
     *
     * @param diskCapacityBytes Disk cache limit in bytes
     */
    public abstract LayerClient setDiskCapacity(long diskCapacityBytes);

    /**
     * Returns the capacity of the disk cache.
     */
    public abstract long getDiskCapacity();

    /**
     * Returns the amount of disk space occupied by the disk cache.
     */
    public abstract long getDiskUtilization();

    /**
     * Register a listener to receive typing indication callbacks
     *
     * @param listener The listener to receive typing indication callbacks
     */
    public abstract LayerClient registerTypingIndicator(LayerTypingIndicatorListener listener);

    /**
     * Register a listener to receive typing indication callbacks
     *
     * @param listener The listener to stop receiving typing indication callbacks
     */
    public abstract LayerClient unregisterTypingIndicator(LayerTypingIndicatorListener listener);

    /**
     * Instances are mostly used to generate new Conversations and Messages.
     * This method returns this LayerClient's app ID, which is necessary to identify the client
     * and allow it to talk to Layer's infrastructure.
     *
     * @return the layer app ID associated with this LayerClient
     */
    public abstract Uri getAppId();

    /**
     * Set the GCM registration id, which will enable Layer push messaging
     *
     * @param senderId       The sender's id on GCM, used to register LayerClient's API key on Layer service
     * @param registrationId Registration ID returned when you register your device for GCM
     */
    public abstract void setGcmRegistrationId(String senderId, String registrationId);

    /**
     * Retrieve the list of Layer policies associated with this client application.
     * <p/>
     * Policies are embedded within your Layer application.  But, a subset of them are applicable to this
     * LayerClient.  For instance, if a Message violates a specific Policy (such as a ProfanityFilterPolicy),
     * then Layer will attach the offending Policy to the Message.  The caller can use this method, checking for
     * the presence of such Policies to determine how to respond appropriately.
     *
     * @return List of Policies applicable to this LayerClient.
     */
    public abstract List<Policy> getPolicies();

    /**
     * Validates a Policy's structure.
     * Calls to {@link #addPolicy(Policy)} and {@link #insertPolicy(Policy, int)} call this
     * method prior to adding a Policy.  Caller many check for problems with a policy before-hand
     * using this method.
     *
     * @param policy Policy being checked
     * @return Whether or not policy is valid.
     */
    public abstract boolean validatePolicy(Policy policy);

    /**
     * Adds a Policy<br/>
     * This adds the Policy to the beginning of the Policies list.
     *
     * @param policy Policy to add.
     * @return returns true if the Policy was added, and false if it could not be added because it is invalid
     */
    public abstract boolean addPolicy(Policy policy);

    /**
     * Calls see {@link #addPolicy(Policy)} for the specific index
     *
     * @param policy        Policy to insert
     * @param insertedIndex Index to insert the Policy
     */
    public abstract boolean insertPolicy(Policy policy, int insertedIndex);

    /**
     * Removes a Policy.
     *
     * @param policy Policy to be removed.
     * @return returns true if the Policy was removed.
     */
    public abstract boolean removePolicy(Policy policy);

    /**
     * Registers a listener for {@link LayerPolicyListener} methods.
     *
     * @param listener Listener to be registered
     * @return LayerClient that this listener was registered to.
     */
    public abstract LayerClient registerPolicyListener(LayerPolicyListener listener);

    /**
     * Unregisters a listener for {@link LayerPolicyListener} methods.
     *
     * @param listener Listener to unregister
     * @return LayerClient that this listener was unregistered from.
     */
    public abstract LayerClient unregisterPolicyListener(LayerPolicyListener listener);

    /**
     * Register a listener to receive exception callbacks for Objects
     *
     * @param listener The listener to receive Object exception callbacks
     * @return LayerClient that this listener was registered to
     */
    public abstract LayerClient registerObjectExceptionListener(LayerObjectExceptionListener listener);

    /**
     * Register a listener to be removed from callbacks for Objects
     *
     * @param listener The listener to receive Object exception callbacks
     * @return LayerClient that this listener was registered to
     */
    public abstract LayerClient unregisterObjectExceptionListener(LayerObjectExceptionListener listener);

    /**
     * Defines how messages that are deleted will be removed from participants' devices.
     */
    public enum DeletionMode {
        /**
         * Delete from all of current user's devices.
         */
        ALL_MY_DEVICES,

        /**
         * Delete from all devices for all participants.  Only you have the power to do such since ownership of the message
         * is determined by whose device sent it.
         */
        ALL_PARTICIPANTS
    }

    /**
     * Optional configuration options for LayerClient.
     */
    public static final class Options implements Serializable, Cloneable {

        /**
         * Serialized Options written under a different UID fail to deserialize. Fields added
         * without changing it are read back with Java default values, not the initializers above.
         */
        private static final long serialVersionUID = 2L;

        private boolean skipConfigurationCheck = false;
        private boolean broadcastPushInForeground = false;
        private String gcmSenderId;
        /**
         * Arrays.asList wraps the factory's default array without copying it. The list is
         * fixed-size, and writes through it would change that array for every Options using the
         * default.
         */
        private Collection<String> autoDownloadMimeTypes = Arrays.asList(ClientFactory.DEFAULT_AUTO_DOWNLOAD_MIME_TYPES);
        /**
         * 1024 * 2 = 2048 bytes, so by default only parts of 2 KiB or less are downloaded
         * automatically.
         */
        private long autoDownloadSizeThreshold = 1024 * 2;
        /**
         * Zero is the documented setting for no cache purging, so by default the disk cache is
         * unbounded.
         */
        private long diskCapacity = 0;
        private HistoricSyncPolicy historicSyncPolicy = HistoricSyncPolicy.FROM_EARLIEST_UNREAD_MESSAGE;
        /**
         * Whether custom endpoints have been set; not serialized.
         */
        private transient boolean customEndpointSet = false;
        /**
         * These defaults are used unless customEndpoint replaces all four together. Check
         * isCustomEndpointSet to tell a custom value from a default.
         */
        private String confUrl = "https://conf.messaging.example/conf";
        private String certUrl = "https://certs.messaging.example/certificates";
        private String authUrl = "https://authn.messaging.example";
        private String syncUrl = "https://sync.messaging.example/";

        /**
         * Specify which messages should be included for historic sync in a new conversation.
         */
        public enum HistoricSyncPolicy {
            /**
             * Synchronize entire history of all messages in this conversation
             */
            ALL_MESSAGES,
            /**
             * If you have already accessed the conversation, this policy means that only messages
             * that have been sent after your oldest access with this conversation will be
             * synchronized. If you have not yet accessed this conversation, behavior is the same
             * as ALL_MESSAGES.
             */
            FROM_EARLIEST_UNREAD_MESSAGE,
            /**
             * Only the most recent message will be synchronized
             */
            FROM_LAST_MESSAGE
        }

        /**
         * If you are testing out the SDK, you can use this method to provide your Google Cloud
         * Messaging Sender ID, which is needed if you want to use this app client as a test app to
         * send messages to other LayerClients.
         * <p/>
         * If set, see {@link LayerClient#setGcmRegistrationId(String, String)}, the first argument
         * passed in is required to have this value.
         * <p/>
         * If you are not using this API for testing out the Layer service,
         * it is recommended you do not call this method.  Instead, you should provide your Google Cloud Messaging Sender ID in your manifest file.
         * <p/>
         * You can get your Google Cloud Messaging Sender ID at https://console.developers.google.com/project.
         * Then click on your project, click Overview, and you should find it under the field "Project Number".
         *
         * @param googleCloudMessagingSenderId Your Google Cloud Messaging Sender ID.
         */
        public Options googleCloudMessagingSenderId(String googleCloudMessagingSenderId) {
            // No format check; the value is stored as given and may be null, which leaves no
            // sender ID set.
            this.gcmSenderId = googleCloudMessagingSenderId;
            return this;
        }

        /**
         * Defines mime type whitelist to automatically download.
         *
         * @param mimeTypes Mime types to auto download.
         */
        public Options autoDownloadMimeTypes(Collection<String> mimeTypes) {
            // The collection is stored by reference, not copied, and null is accepted. Later
            // changes by the caller show through until newInstance runs.
            this.autoDownloadMimeTypes = mimeTypes;
            return this;
        }

        /**
         * Defines size threshold limit for automatic download.
         *
         * @param bytes File size
         */
        public Options autoDownloadSizeThreshold(long bytes) {
            // Stored as given; no range check is made here, so zero or a negative value is kept as
            // is.
            this.autoDownloadSizeThreshold = bytes;
            return this;
        }

        /**
         * Defines how big the disk cache can grow before old contents are evicted and replaced by new
         * contents.
         * <ul>
         * <li>Applies only to content cache, does not include any DB storage.</li>
         * <li>Does not include transient Messages.</li>
         * <li>Compares `size` against that returned by calculateDiskUtilization and
         * {@code freePurgeableDiskSpace} to determine whether to delete content on insertion.</li>
         * <li>Zero means disable cache purging and may use as much disk as you have available.</li>
         * <li>Setting a non-zero capacity relinquishes control of the cache to the SDK and it
         * immediately begins watching utilization and deleting as needed based on last access date.</li>
         * <li>This is not a guarantee that personal data will not remain in the cache when deleted;
         * it is only an attempt to curate it in good faith.</li>
         * </ul>
         *
         * @param diskCapacityBytes Disk cache limit in bytes
         */
        public Options diskCapacity(long diskCapacityBytes) {
            // Stored as given. Zero disables purging; no check is made here for negative values.
            this.diskCapacity = diskCapacityBytes;
            return this;
        }

        /**
         * Construct a new Conversation but indicate which messages should be included for
         * history synchronization.  See {@link HistoricSyncPolicy} documentation for full details
         * on each option.  Default is {@link HistoricSyncPolicy#FROM_EARLIEST_UNREAD_MESSAGE}
         *
         * @param policy The historic synchronization policy to apply when creating a new conversation.
         * @return Options so you can chain options calls.
         */
        public Options historicSyncPolicy(HistoricSyncPolicy policy) {
            // Null is accepted and replaces the FROM_EARLIEST_UNREAD_MESSAGE default.
            this.historicSyncPolicy = policy;
            return this;
        }

        /**
         * <p>Skip verification that app ID is configured correctly.</p>
         *
         * <p><emph>Only use when advised by support.
         * Bypasses security protections for valid conversations</emph></p>
         *
         * @param option true to skip configuration check, false otherwise
         * @return Options so you can chain options calls.
         */
        public Options skipConfigurationCheck(boolean option) {
            // Read back through isConfigurationCheckSkipped; the setter itself applies nothing.
            this.skipConfigurationCheck = option;
            return this;
        }

        /**
         * If true, broadcast push that arrives in foreground
         *
         * @param option True to broadcast push when it arrives in the foreground
         */
        public Options broadcastPushInForeground(boolean option) {
            this.broadcastPushInForeground = option;
            return this;
        }

        /**
         * Set the custom endpoints to access Layer's services.  This replaces use of the Stage/Production
         * configuration options which are otherwise used to set endpoints for access.
         *
         * @param conf Configuration endpoint
         * @param cert Certificate endpoint
         * @param auth Authentication endpoint
         * @param sync implementation endpoint (full path, if sync needs to live on a different
         *             host it will still need to support the same host/endpoint/v3)
         * @return Options so you can chain options calls.
         * @throws IllegalArgumentException if the cert, auth or sync endpoint is `null`
         */
        public Options customEndpoint(String conf, String cert, String auth, String sync) {
            // Only cert, auth and sync are checked; conf may be null. All checks run before any
            // field is assigned, so a rejected call leaves the options unchanged.
            if (cert == null) throw new IllegalArgumentException("`certUrl` cannot be null");
            if (auth == null) throw new IllegalArgumentException("`authUrl` cannot be null");
            if (sync == null) throw new IllegalArgumentException("`syncUrl` cannot be null");
            this.confUrl = conf;
            this.certUrl = cert;
            this.authUrl = auth;
            this.syncUrl = sync;
            // Set only after all four URLs are stored, so the flag is never true with a partial
            // set of endpoints.
            this.customEndpointSet = true;
            return this;
        }

        public boolean isConfigurationCheckSkipped() {
            return skipConfigurationCheck;
        }

        public boolean isBroadcastPushInForeground() {
            return broadcastPushInForeground;
        }

        public String getGoogleCloudMessagingSenderId() {
            return gcmSenderId;
        }

        /**
         * Returns the stored collection itself, which may be the fixed-size default list or the
         * caller's own collection.
         */
        public Collection<String> getAutoDownloadMimeTypes() {
            return autoDownloadMimeTypes;
        }

        public long getAutoDownloadSizeThreshold() {
            return autoDownloadSizeThreshold;
        }

        public long getDiskCapacity() {
            return diskCapacity;
        }

        public HistoricSyncPolicy getHistoricSyncPolicy() {
            return historicSyncPolicy;
        }

        /**
         * Returns the default URL unless customEndpoint was called, and may return null for conf
         * after a custom call.
         */
        public String getCustomEndpointConf() {
            return confUrl;
        }
        public String getCustomEndpointCert() {
            return certUrl;
        }
        public String getCustomEndpointAuth() {
            return authUrl;
        }
        public String getCustomEndpointSync() {
            return syncUrl;
        }
        public boolean isCustomEndpointSet() {
            return customEndpointSet;
        }

        private boolean validate() {
            return true;
        }

        /**
         * Options implements Cloneable, so the catch cannot be reached from Object.clone. The copy
         * is shallow and shares the mime type collection.
         */
        @Override
        public Options clone() {
            try {
                return (Options) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException("Options is not cloneable?", e);
            }
        }

        @Override
        public String toString() {
            // This string includes the sender ID and all four endpoint URLs, and newInstance logs
            // it at level 4.
            return "LayerClient." + new StringBuilder()
                    .append("Options{")
                    .append("skipConfigurationCheck=").append(skipConfigurationCheck)
                    .append(", broadcastPushForeground=").append(broadcastPushInForeground)
                    .append(", gcmSenderId='").append(gcmSenderId).append('\'')
                    .append(", autoDownloadMimeTypes=").append(autoDownloadMimeTypes)
                    .append(", autoDownloadSizeThreshold=").append(autoDownloadSizeThreshold)
                    .append(", diskCapacity=").append(diskCapacity)
                    .append(", historicSyncPolicy=").append(historicSyncPolicy)
                    .append(", confUrl=").append(confUrl)
                    .append(", certUrl=").append(certUrl)
                    .append(", authUrl=").append(authUrl)
                    .append(", syncUrl=").append(syncUrl)
                    .append('}')
                    .toString();
        }
    }

    /**
     * Returns the number of unread messages in a Conversation for the authenticated user.
     * <p/>
     * A Conversation is considered to have been read once the authenticated user marks the last
     * Message seen.
     *
     * @param conversation Conversation the search.
     * @return the number of unread messages in a Conversation.
     * @deprecated No replacement.
     */
    @Deprecated
    public abstract Integer getUnreadMessageCount(Conversation conversation);

    /**
     * Takes a Context because the Logger setting is tied to it; isLoggingEnabled reads the same
     * setting back without one.
     */
    public static void setLoggingEnabled(Context context, boolean logging) {
        Logger.setLoggingEnabled(context, logging);
    }

    public static boolean isLoggingEnabled() {
        return Logger.isLoggingEnabled();
    }

    /**
     * Get information about the client library.
     *
     * @return info string containing version and configuration info
     */
    public static String getInfo() {
        // Returns whatever Logger reports; nothing here adds to it.
        return Logger.getInfo();
    }

    public static String getVersion() {
        // A literal string, so it changes only when this line is edited.
        return "0.20.3";
    }

    /**
     * Gather logs & info and send in an email message
     *
     * @param client     Once instance of LayerClient
     * @param bindingCtx typically an Activity instance
     */
    public static void sendLogs(LayerClient client, Activity bindingCtx) {
        // Needs both a client and an Activity; the Activity is the binding context Logger uses to
        // start sending.
        Logger.sendLogs(client, bindingCtx);
    }
}

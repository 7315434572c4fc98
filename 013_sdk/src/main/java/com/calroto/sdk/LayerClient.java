package com.calroto.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerObjectExceptionListener;
import com.calroto.sdk.listeners.LayerPolicyListener;
import com.calroto.sdk.listeners.LayerProgressListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.listeners.LayerTypingIndicatorListener;
import com.calroto.sdk.lsdka.a;
import com.calroto.sdk.lsdka.lsdkd.m;
import com.calroto.sdk.lsdka.lsdkk.k;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.Identity;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.policy.Policy;
import com.calroto.sdk.query.ListViewController;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.Queryable;
import com.calroto.sdk.query.RecyclerViewController;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Client providing access to Identities, Conversations, Messages, and other resources related to using Layer
 * to power messages between users. {@link Identity} and {@link Message} objects are fetched from it, and
 * query controllers are created from it too.
 * <br><br>
 * Use newInstance(Context, String, Options) as the main entry point for client instantiation.
 * <br><br>
 * Changes in Conversations, Messages and the other objects the client manages can be observed by registering
 * a LayerChangeEventListener.
 */
public abstract class LayerClient {
    public static final class Options implements Cloneable {

        /**
         * Historic Sync Policy is applied when a new device joins an existing
         * account. The Historic Sync Policy defines the scope of the historic messages that will be synced to the device.
         *
         */
        public enum HistoricSyncPolicy {
            /**
             * Sync all messages in the user's accessible Messages.
             */
            ALL_MESSAGES,

            /**
             * Sync all messages starting from the first unread message in each Conversation.
             */
            FROM_EARLIEST_UNREAD_MESSAGE,

            /**
             * Sync the last message in each Conversation.
             */
            FROM_LAST_MESSAGE
        }

        private boolean skipConfigCheck = false;

        private boolean broadcastPushForeground = false;

        private boolean useFcm;
        private String alternateFcmSenderId;

        private Collection<String> autoDownloadMimeTypes = Arrays.asList(a.a_4);
        private long autoDownloadSizeThreshold = 2048;
        private long diskCapacity = 0;
        private HistoricSyncPolicy historicSyncPolicy = HistoricSyncPolicy.FROM_EARLIEST_UNREAD_MESSAGE;

        private transient boolean customEndpointSet = false;
        private String confUrl = "https://conf.lyr8.net/conf";
        private String certUrl = "https://certs.lyr8.net/certificates";
        private String authUrl = "https://authn.lyr8.net";
        private String syncUrl = "https://sync.lyr8.net/";

        public Options() {}

        /**
         * Constructs an Options object using settings found in {@link SharedPreferences} for {@code context}.
         * <p>
         * Settings will be pulled from {@code SharedPreferences} with name {@code layer_client_options}.
         *
         * @param context {@link Context} to use for loading {@link SharedPreferences}
         */
        public Options(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("layer_client_options", Context.MODE_PRIVATE);
            skipConfigCheck = prefs.getBoolean("skipConfigCheck", false);
            broadcastPushForeground = prefs.getBoolean("broadcastPushForeground", false);
            useFcm = prefs.getBoolean("useFcm", false);
            alternateFcmSenderId = prefs.getString("alternateFcmSenderId", null);
            autoDownloadMimeTypes = prefs.getStringSet("autoDownloadMimeTypes", null);
            autoDownloadSizeThreshold = prefs.getLong("autoDownloadSizeThreshold", autoDownloadSizeThreshold);
            diskCapacity = prefs.getLong("diskCapacity", 0);
            historicSyncPolicy = HistoricSyncPolicy.valueOf(prefs.getString("historicSyncPolicy", historicSyncPolicy.name()));

            confUrl = prefs.getString("customEndpointConf", confUrl);
            certUrl = prefs.getString("customEndpointCert", certUrl);
            authUrl = prefs.getString("customEndpointAuth", authUrl);
            syncUrl = prefs.getString("customEndpointSync", syncUrl);
        }

        /**
         * Persists these options to {@link SharedPreferences} under the name {@code layer_client_options}.
         *
         * @param context {@link Context} to use for persistence
         */
        public void persist(Context context) {
            SharedPreferences.Editor prefs = context.getSharedPreferences("layer_client_options", Context.MODE_PRIVATE).edit()
                    .putBoolean("skipConfigCheck", skipConfigCheck)
                    .putBoolean("broadcastPushForeground", broadcastPushForeground)
                    .putBoolean("useFcm", useFcm)
                    .putString("alternateFcmSenderId", alternateFcmSenderId)
                    .putLong("autoDownloadSizeThreshold", autoDownloadSizeThreshold)
                    .putLong("diskCapacity", diskCapacity)
                    .putString("historicSyncPolicy", historicSyncPolicy.name())

                    .putString("customEndpointConf", confUrl)
                    .putString("customEndpointCert", certUrl)
                    .putString("customEndpointAuth", authUrl)
                    .putString("customEndpointSync", syncUrl);
            if (autoDownloadMimeTypes == null) {
                prefs.remove("autoDownloadMimeTypes");
            } else {
                prefs.putStringSet("autoDownloadMimeTypes", new HashSet<>(autoDownloadMimeTypes));
            }
            prefs.apply();
        }

        /**
         * Sets whether to skip checks that the client is properly configured and can interact with the server as expected.
         * Default: false
         *
         * @param skip {@code true} to skip configuration checks, {@code false} to perform them.
         * @return these {@code Options} for chaining
         */
        public Options skipConfigurationCheck(boolean skip) {
            this.skipConfigCheck = skip;
            return this;
        }

        /**
         * Returns whether this client should skip configuration checks.
         *
         * @return {@code true} if configuration checks are skipped, {@code false} otherwise
         */
        public boolean isConfigurationCheckSkipped() {
            return skipConfigCheck;
        }

        /**
         * Sets whether push notifications should be broadcast while the application is in the foreground.
         * <p />
         * Default: {@code false}
         *
         * @param broadcast {@code true} to broadcast push notifications in the foreground
         * @return these {@code Options} for chaining
         */
        public Options broadcastPushInForeground(boolean broadcast) {
            this.broadcastPushForeground = broadcast;
            return this;
        }

        /**
         * Returns whether this client broadcasts push notifications in the foreground.
         *
         * @return {@code true} if push notifications are broadcast in the foreground
         */
        public boolean isBroadcastPushInForeground() {
            return broadcastPushForeground;
        }

        /**
         * Sets whether Firebase Cloud Messaging is used for push.
         *
         * @param use {@code true} to use Firebase Cloud Messaging
         * @return these {@code Options} for chaining
         */
        public Options useFirebaseCloudMessaging(boolean use) {
            this.useFcm = use;
            return this;
        }

        /**
         * Returns whether Firebase Cloud Messaging is used for push.
         *
         * @return {@code true} if Firebase Cloud Messaging is used
         */
        public boolean isUsingFirebaseCloudMessaging() {
            return useFcm;
        }

        /**
         * Sets an alternate sender ID to register against for FCM push instead of the project's default sender ID.
         *
         * @param id the sender ID used for push registration
         * @return these {@code Options} for chaining
         */
        public Options alternateFcmSenderId(String id) {
            this.alternateFcmSenderId = id;
            return this;
        }

        /**
         * @return the alternate FCM sender ID, or {@code null} if none was set
         */
        @Nullable
        public String getAlternateFcmSenderId() {
            return alternateFcmSenderId;
        }

        /**
         * Sets which Mime Types will be automatically downloaded to the local device.
         *
         * @param autoDownloadMimeTypes MIME Type list to auto-download.
         * @return these {@code Options} for chaining
         */
        public Options autoDownloadMimeTypes(Collection<String> autoDownloadMimeTypes) {
            this.autoDownloadMimeTypes = autoDownloadMimeTypes;
            return this;
        }

        /**
         * Returns which MIME Types will be automatically downloaded to the local device.
         *
         * @return which MIME Types will be automatically downloaded to the local device
         */
        public Collection<String> getAutoDownloadMimeTypes() {
            return autoDownloadMimeTypes;
        }

        /**
         * Sets the size threshold for auto-download operations.  Content larger than this value
         * will not be downloaded automatically even if its MIME type is accepted for auto-download.
         * Default: 2048
         *
         * @param autoDownloadSizeThreshold Byte-limit of content to auto-download
         * @return these {@code Options} for chaining
         */
        public Options autoDownloadSizeThreshold(long autoDownloadSizeThreshold) {
            this.autoDownloadSizeThreshold = autoDownloadSizeThreshold;
            return this;
        }

        /**
         * Returns the size threshold for auto-download operations.
         *
         * @return size threshold for auto-download operations
         */
        public long getAutoDownloadSizeThreshold() {
            return autoDownloadSizeThreshold;
        }

        /**
         * Sets the maximum storage capacity that can be used to cache Messages and Message content on-device.
         * Default: 0
         *
         * @param diskCapacity Storage limit available to this client
         * @return these {@code Options} for chaining
         */
        public Options diskCapacity(long diskCapacity) {
            this.diskCapacity = diskCapacity;
            return this;
        }

        /**
         * Returns the maximum storage capacity that can be used to cache Messages and Message content.
         *
         * @return the maximum storage capacity that can be used to cache Messages and Message content
         */
        public long getDiskCapacity() {
            return diskCapacity;
        }

        /**
         * Sets what messages will be synced for new users when starting a {@link LayerClient}.
         * Default: {@link HistoricSyncPolicy#FROM_EARLIEST_UNREAD_MESSAGE}.
         * @param historicSyncPolicy The policy used in determining which messages to
         *                           sync.
         * @return these {@code Options} for chaining
         */
        public Options historicSyncPolicy(final HistoricSyncPolicy historicSyncPolicy) {
            this.historicSyncPolicy = historicSyncPolicy;
            return this;
        }

        /**
         * Returns the {@link HistoricSyncPolicy} applied when a new device joins an existing account.
         * @return the {@code HistoricSyncPolicy} applied
         */
        public HistoricSyncPolicy getHistoricSyncPolicy() {
            return historicSyncPolicy;
        }

        /**
         * Sets a custom Layer endpoint.
         *
         * @param confUrl Place to load client configuration from
         * @param certUrl Place for HTTP client to retrieve certificates; must not be null
         * @param authUrl Place for HTTP client to perform authentication; must not be null
         * @param syncUrl Place for HTTP client to perform syncing; must not be null
         * @return these {@code Options} for chaining
         */
        public Options customEndpoint(String confUrl, String certUrl, String authUrl, String syncUrl) {
            if (certUrl == null) {
                throw new IllegalArgumentException("`certUrl` cannot be null");
            }
            if (authUrl == null) {
                throw new IllegalArgumentException("`authUrl` cannot be null");
            }
            if (syncUrl == null) {
                throw new IllegalArgumentException("`syncUrl` cannot be null");
            }

            this.confUrl = confUrl;
            this.certUrl = certUrl;
            this.authUrl = authUrl;
            this.syncUrl = syncUrl;
            this.customEndpointSet = true;
            return this;
        }

        /**
         * Returns the custom endpoint configuration URL
         * @return the custom endpoint configuration URL
         */
        public String getCustomEndpointConf() {
            return confUrl;
        }

        /**
         * Returns the custom endpoint certificate URL
         * @return the custom endpoint certificate URL
         */
        public String getCustomEndpointCert() {
            return certUrl;
        }

        /**
         * Returns the custom endpoint authentication URL
         * @return the custom endpoint authentication URL
         */
        public String getCustomEndpointAuth() {
            return authUrl;
        }

        /**
         * Returns the custom endpoint synchronization URL
         * @return the custom endpoint synchronization URL
         */
        public String getCustomEndpointSync() {
            return syncUrl;
        }

        /**
         * Returns whether this client is using a custom endpoint.
         *
         * @return {@code true} if a custom endpoint has been specified
         */
        public boolean isCustomEndpointSet() {
            return customEndpointSet;
        }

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
            return "LayerClient.Options{" +
                    "skipConfigurationCheck=" + skipConfigCheck +
                    ", broadcastPushForeground=" + broadcastPushForeground +
                    ", useFcm=" + useFcm +
                    ", alternateFcmSenderId=" + alternateFcmSenderId +
                    ", autoDownloadMimeTypes=" + autoDownloadMimeTypes +
                    ", autoDownloadSizeThreshold=" + autoDownloadSizeThreshold +
                    ", diskCapacity=" + diskCapacity +
                    ", historicSyncPolicy=" + historicSyncPolicy +
                    ", confUrl=" + confUrl +
                    ", certUrl=" + certUrl +
                    ", authUrl=" + authUrl +
                    ", syncUrl=" + syncUrl +
                    '}';
        }
    }

    private static final k.a logger = k.a(LayerClient.class);

    public interface ContentAvailableCallback {
        /**
         * Called when content has become available as a queryable object.
         * @param layerClient the client that loaded the content
         * @param content the available content
         */
        void onContentAvailable(LayerClient layerClient, @NonNull Queryable content);

        /**
         * Called when content could not be made available as a queryable object.
         * @param layerClient the client that attempted to load the content
         * @param objectId the ID of the content
         * @param e the failure cause
         */
        void onContentFailed(LayerClient layerClient, Uri objectId, Exception e);
    }

    /**
     * Returns a new LayerClient instance with default Options which has not been started yet. To start the client
     * instance, you must call {@link #connect()}.
     *
     * @param context  Android context used by the client
     * @param appId    the application ID, expected form: {@code layer:///apps/staging|production/<UUID>}
     *
     * @return the new LayerClient
     */
    public static LayerClient newInstance(Context context, String appId) {
        return newInstance(context, appId, new Options());
    }

    /**
     * Returns a new LayerClient instance which has not been started yet. To start the client
     * instance, you must call {@link #connect()}.
     *
     * @param context  Android context used by the client
     * @param appId    the application ID, expected form: {@code layer:///apps/staging|production/<UUID>}
     * @param options  options to initialize client with; defaults are used when {@code null}
     *
     * @return the new LayerClient
     */
    public static LayerClient newInstance(Context context, String appId, Options options) {
        if (k.a(Log.INFO)) k.b(logger, "Creating new Layer client, layerAppId: " + appId + " " + options);
        if (appId == null) {
            throw new IllegalArgumentException("Null App ID provided.");
        }

        Uri appIdUri;
        try {
            appIdUri = m.a(appId);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("App ID has wrong format, expected form is: 'layer:///apps/[staging|production]/[UUID]'. Provided: " + appId, e);
        }

        Options useOptions = options == null ? new Options() : options.clone();

        LayerClient client = a.a(context, appIdUri, useOptions);
        if (k.a(Log.INFO)) k.b(logger, client.toString());
        return client;
    }

    /**
     * Returns true if or only if close() has been called.
     *
     * @return true if closed.
     */
    public abstract boolean isClosed();

    /**
     * Discards the LayerClient, freeing resources it is using.  The client
     * cannot be used after calling this.
     */
    public abstract void close();

    /**
     * Notifies the SDK that the application has been created.
     *
     * @param application Application that was just created.
     */
    public static void applicationCreated(Application application) {
        a.a(application);
    }

    /**
     * Computes and provides a Conversation with the specified participant UserIDs and options. This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param conversationOptions    Conversation options
     * @param userIds participant User IDs
     * @return a Conversation with exactly the specified participants
     */
    public abstract Conversation newConversationWithUserIds(@NonNull ConversationOptions conversationOptions, @NonNull Set<String> userIds);

    /**
     * Computes and provides a Conversation with the specified participant UserIDs and options. This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param conversationOptions    Conversation options
     * @param userIds participant UserIDs
     * @return a Conversation with exactly the specified participants
     */
    public Conversation newConversationWithUserIds(@NonNull ConversationOptions conversationOptions, @NonNull String... userIds) {
        return newConversationWithUserIds(conversationOptions, new HashSet<>(Arrays.asList(userIds)));
    }

    /**
     * Computes and provides a Conversation with the specified participant UserIDs (using default options). This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param userIds participant UserIDs
     * @return a Conversation with exactly the specified participants
     */
    public Conversation newConversationWithUserIds(@NonNull Set<String> userIds) {
        return newConversationWithUserIds(new ConversationOptions(), userIds);
    }

    /**
     * Computes and provides a Conversation with the specified participant UserIDs (using default options). This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param userIds participant UserIDs
     * @return a Conversation with exactly the specified participants
     */
    public Conversation newConversationWithUserIds(@NonNull String... userIds) {
        return newConversationWithUserIds(new ConversationOptions(), new HashSet<>(Arrays.asList(userIds)));
    }

    /**
     * Computes and provides a Conversation with the specified participants and options. This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param conversationOptions Conversation options
     * @param participants participants
     * @return a Conversation with exactly the specified participants
     */
    public abstract Conversation newConversation(@NonNull ConversationOptions conversationOptions, @NonNull Set<Identity> participants);

    /**
     * Computes and provides a Conversation with the specified participants and options. This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param conversationOptions Conversation options
     * @param participants participants
     * @return a Conversation with exactly the specified participants
     */
    public Conversation newConversation(@NonNull ConversationOptions conversationOptions, @NonNull Identity... participants) {
        return newConversation(conversationOptions, new HashSet<>(Arrays.asList(participants)));
    }

    /**
     * Computes and provides a Conversation with the specified participants (using default options). This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param participants participants
     * @return a Conversation with exactly the specified participants
     */
    public Conversation newConversation(@NonNull Set<Identity> participants) {
        return newConversation(new ConversationOptions(), participants);
    }

    /**
     * Computes and provides a Conversation with the specified participants (using default options). This Conversation will either
     * be an existing Conversation or, if no such Conversation already exists, a new Conversation.
     *
     * @param participants participants
     * @return a Conversation with exactly the specified participants
     */
    public Conversation newConversation(@NonNull Identity... participants) {
        return newConversation(new ConversationOptions(), new HashSet<>(Arrays.asList(participants)));
    }


    /**
     * Returns the IDs of the Conversations that are known to this {@link LayerClient}.
     *
     * @return the IDs of the Conversations that are known to this {@code LayerClient}
     */
    public abstract List<Uri> getConversationIds();

    /**
     * Returns the Conversation with the given ID, or null if there is no such Conversation accessible to us.
     *
     * @return the Conversation with the given ID.
     */
    public abstract Conversation getConversation(Uri conversationId);

    /**
     * Returns the Conversations with the given IDs that are accessible to us, non-accessible or non-existant
     * Conversations will not be included.
     *
     * @return the Conversations with the given IDs.
     */
    public abstract List<Conversation> getConversations(List<Uri> conversationIds);

    /**
     * Returns the Conversations with the given IDs that are accessible to us, non-accessible or non-existant
     * Conversations will not be included.
     *
     * @return the Conversations with the given IDs.
     */
    public List<Conversation> getConversations(Uri... conversationIds) {
        return getConversations(Arrays.asList(conversationIds));
    }

    /**
     * Returns the Conversations that are known to this {@link LayerClient}.
     *
     * @return the Conversations that are known to this {@code LayerClient}
     */
    public abstract List<Conversation> getConversations();

    /**
     * Returns the Conversations known to this {@link LayerClient} which include the given users.
     *
     * @param participants the List of users to look up conversations with, not including this client.
     * @return the matching Conversations known to this {@code LayerClient}
     */
    public abstract List<Conversation> getConversationsWithParticipants(List<String> participants);

    /**
     * Returns the Conversations known to this {@link LayerClient} which include the given users.
     *
     * @param participants the users to look up conversations with, not including this client.
     * @return the matching Conversations known to this {@code LayerClient}
     */
    public List<Conversation> getConversationsWithParticipants(String... participants) {
        return getConversationsWithParticipants(Arrays.asList(participants));
    }

    /**
     * Constructs a new {@link Message} that includes the given MessageParts.
     *
     * @param messageParts the {@code MessageParts} comprising the {@code Message}
     * @param newMessageOptions Message options to create a {@code Message} with
     * @return a new Message composed of the given MessageParts
     */
    public abstract Message newMessage(MessageOptions newMessageOptions, List<MessagePart> messageParts);

    /**
     * Constructs a new {@link Message} that includes the given MessageParts.
     *
     * @param messageParts the {@code MessageParts} comprising the {@code Message}
     * @param newMessageOptions Message options to create a {@code Message} with
     * @return a new Message composed of the given MessageParts
     */
    public Message newMessage(MessageOptions newMessageOptions, MessagePart... messageParts) {
        return newMessage(newMessageOptions, Arrays.asList(messageParts));
    }

    /**
     * Constructs a new {@link Message} that includes the given MessageParts (and default Message options).
     *
     * @param messageParts the {@code MessageParts} comprising the {@code Message}
     * @return a new Message composed of the given MessageParts
     */
    public Message newMessage(List<MessagePart> messageParts) {
        return newMessage(new MessageOptions(), messageParts);
    }

    /**
     * Constructs a new {@link Message} that includes the given MessageParts (and default Options).
     *
     * @param messageParts the {@code MessageParts} comprising the {@code Message}
     * @return a new Message composed of the given MessageParts
     */
    public Message newMessage(MessagePart... messageParts) {
        return newMessage(new MessageOptions(), Arrays.asList(messageParts));
    }

    /**
     * Creates a new {@code MessagePart} with no dimensions or other metadata.
     *
     * @param mimeType the MIME Type of the Part to be created
     * @param part The contents of the Part
     * @return the MessagePart that was created with the specified content.
     */
    public abstract MessagePart newMessagePart(String mimeType, byte[] part);

    /**
     * Creates a new streaming {@code MessagePart} with no dimensions or other metadata.
     *
     * @param mimeType the MIME Type of the Part to be created
     * @param part The contents of the Part
     * @param size The exact number of bytes in the {@code MessagePart} stream
     * @return the MessagePart that was created with the specified content.
     */
    public abstract MessagePart newMessagePart(String mimeType, InputStream part, long size);

    /**
     * Creates a new {@code MessagePart} with no dimensions or other metadata.
     * <p>
     * Encodes {@code part} using UTF-8 into {@code byte[]} for a {@code text/plain} {@code MessagePart}.
     *
     * @param part The contents of the Part
     * @return the MessagePart that was created with the specified content.
     */
    public MessagePart newMessagePart(String part) {
        try {
            return newMessagePart("text/plain", part.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("No UTF-8 encoding: " + e.getMessage());
        }
    }

    /**
     * Returns an ordered List of the Message UUIDs for Messages in the given {@link Conversation}.
     *
     * @param conversation a Conversation to get Messages from
     * @return an ordered List of the accessible Message UUIDs in the current Conversation
     */
    public abstract List<Uri> getMessageIds(Conversation conversation);

    /**
     * Returns the {@link Message} with the given UUID, or null if there is no such Message available.
     *
     * @param messageId a Message UUID
     * @return the Message with that UUID
     */
    public abstract Message getMessage(Uri messageId);

    /**
     * Returns the Messages with the given UUIDs that are available, skipping anything not available.
     *
     * @return the {@link Message} subset that are available and accessible for the given IDs
     */
    public abstract List<Message> getMessages(List<Uri> messageIds);

    /**
     * Returns the Messages with the given UUIDs that are available, skipping anything not available.
     *
     * @return the {@link Message} subset that are available and accessible for the given IDs
     */
    public List<Message> getMessages(Uri... messageIds) {
        return getMessages(Arrays.asList(messageIds));
    }

    /**
     * Returns an ordered List of locally-cached Messages in the given {@link Conversation}.  If the local cache
     * does not have all Messages, it may not reflect an accurate/complete list of Messages.
     *
     * @param conversation a Conversation to get Messages from
     * @return an ordered List of Messages in a Conversation
     */
    public abstract List<Message> getMessages(Conversation conversation);

    /**
     * Registers to receive progress callbacks when the LayerClient uploads or downloads content for the given
     * MessagePart.
     *
     * @param part A MessagePart whose uploading or downloading progress you want to monitor
     * @param listener A listener to receive progress updates.
     * @return this LayerClient for chaining
     */
    public abstract LayerClient registerProgressListener(MessagePart part, LayerProgressListener listener);
    public abstract LayerClient unregisterProgressListener(MessagePart part, LayerProgressListener listener);

    /**
     * Get a Queryable by its UUID. If one is not available, null will be returned. If you receive a null result,
     * you may want to issue a {@link #waitForContent(Uri, com.calroto.sdk.LayerClient.ContentAvailableCallback)}
     * to get notified when the content becomes available.
     * @param uuid the ID of the object
     * @return A Queryable loaded into memory or null to check again later
     */
    public abstract Queryable get(Uri uuid);

    /**
     * Runs a query and returns its results in the requested result type.
     *
     * @param query the query to run
     * @param resultType the type of results to return
     * @return the query results
     */
    public abstract List executeQuery(Query<? extends Queryable> query, Query.ResultType resultType);

    /**
     * Runs a query and returns the IDs of the matching objects.
     *
     * @param query the query to run
     * @return the IDs of the matching objects
     */
    public abstract List<Uri> executeQueryForIds(Query<? extends Queryable> query);

    /**
     * Runs a query and returns the matching objects.
     *
     * @param query the query to run
     * @return the matching objects
     */
    public abstract List<? extends Queryable> executeQueryForObjects(Query<? extends Queryable> query);

    /**
     * Runs a query and returns the number of matching objects.
     *
     * @param query the query to run
     * @return the number of matching objects
     */
    public abstract Long executeQueryForCount(Query<? extends Queryable> query);

    /**
     * Create an observable query for use with a RecyclerView.
     *
     * @param query the query to observe
     * @param refs
     * @param rvcCallback callback notified of result changes
     * @param <T>
     * @return a new RecyclerViewController
     */
    public abstract <T extends Queryable> RecyclerViewController<T> newRecyclerViewController(Query<T> query, Collection<String> refs, RecyclerViewController.Callback rvcCallback);

    /**
     * Create an observable query for use with a ListView.
     *
     * @param query the query to observe
     * @return a new ListViewController
     */
    public abstract <T extends Queryable> ListViewController<T> newListViewController(Query<T> query, Collection<String> refs, ListViewController.Callback rvcCallback);

    /**
     * Causes the client to "follow" the provided UserIDs.
     *
     * @param userIds the UserIDs to follow
     */
    public abstract void follow(@NonNull String... userIds);

    /**
     * Causes the client to "follow" the provided identities.
     *
     * @param identities the identities to follow
     */
    public abstract void follow(@NonNull Identity... identities);

    /**
     * Remove the follow state for provided identities.
     *
     * @param identities the identities to stop following
     */
    public abstract void unFollow(@NonNull Identity... identities);

    /**
     * Registers to receive Conversation and Message change notifications.
     *
     * @param listener Listener to register
     * @return this LayerClient for chaining
     */
    public abstract LayerClient registerEventListener(LayerChangeEventListener listener);

    /**
     * Unregisters from receiving Conversation and Message change notifications.
     *
     * @param listener Listener to unregister
     * @return this LayerClient for chaining
     */
    public abstract LayerClient unregisterEventListener(LayerChangeEventListener listener);

    /**
     * Returns the currently-authenticated {@link Identity} or {@code null} if not authenticated.
     *
     * @return the currently-authenticated {@code Identity} or {@code null} if not authenticated
     */
    @Nullable
    public abstract Identity getAuthenticatedUser();

    /**
     * Returns true if or only if the user is currently authenticated.
     *
     * @return true if currently authenticated
     */
    public abstract boolean isAuthenticated();

    /**
     * Initiates authentication to Layer.
     * <p>
     * Once the authentication challenge has been retrieved, callbacks are issued to the {@link LayerAuthenticationListener}s,
     * and the authentication flow can be continued with {@link #answerAuthenticationChallenge(String)}.
     *
     * @return this LayerClient for chaining
     */
    public abstract LayerClient authenticate();

    /**
     * Deauthenticates with Layer by discarding the session token.
     *
     * @return this LayerClient for chaining
     */
    public abstract LayerClient deauthenticate();

    /**
     * Deauthenticates with Layer by discarding the session token and perhaps local data.
     *
     * @return this LayerClient for chaining
     */
    public abstract LayerClient deauthenticate(DeauthenticationAction action);

    /**
     * Completes authentication to Layer by sending the answer to the challenge to the servers.
     *
     * @param answer Authentication answer received from application's authentication backend
     */
    public abstract void answerAuthenticationChallenge(String answer);

    /**
     * Registers to receive change notifications regarding the LayerClient's authentication state.  Alerts are sent
     * when authentication status changes, or when authentication errors occur.
     *
     * @param listener the LayerAuthenticationListener to be notified of authentication changes
     * @return this LayerClient for chaining
     */
    public abstract LayerClient registerAuthenticationListener(LayerAuthenticationListener listener);

    /**
     * Unregisters from receiving authentication change notifications
     *
     * @param listener the LayerAuthenticationListener to be notified of authentication changes
     * @return this LayerClient for chaining
     */
    public abstract LayerClient unregisterAuthenticationListener(LayerAuthenticationListener listener);

    /**
     * Connects to Layer's servers to receive events.
     *
     * @return this LayerClient for chaining
     */
    public abstract LayerClient connect();

    /**
     * Disconnects from Layer's servers.
     *
     * @return this LayerClient for chaining
     */
    public abstract LayerClient disconnect();

    /**
     * Registers to receive notifications regarding the LayerClient connection state. Alerts are sent when
     * connection changes or when there are API-level connection errors.
     *
     * @param connectionListener the LayerConnectionListener to be notified of connection changes or errors
     * @return this LayerClient for chaining
     */
    public abstract LayerClient registerConnectionListener(LayerConnectionListener connectionListener);

    /**
     * Unregisters from receiving connection state notifications
     *
     * @param connectionListener the LayerConnectionListener to be notified of connection changes
     * @return this LayerClient for chaining
     */
    public abstract LayerClient unregisterConnectionListener(LayerConnectionListener connectionListener);

    /**
     * @return True if connected.
     */
    public abstract boolean isConnected();

    /**
     * @return True if currently trying to connect but haven't yet succeeded.
     */
    public abstract boolean isConnecting();

    /**
     * Registers a synchronization Listener which will be notified of synchronization events.
     *
     * @param listener Listener to be notified of synchronization state changes.
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient registerSyncListener(LayerSyncListener listener);

    /**
     * Unregisters from receiving synchronization state notifications
     *
     * @param currentListener the {@link LayerSyncListener} to be unregistered
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient unregisterSyncListener(LayerSyncListener currentListener);

    /**
     * Sets the size threshold for auto-download operations.  Content larger than this value will not be
     * downloaded automatically even if its MIME type is accepted for auto-download.
     *
     * @param autoDownloadSizeThreshold Byte-limit of content to auto-download
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient setAutoDownloadSizeThreshold(long autoDownloadSizeThreshold);

    /**
     * Returns the size threshold for auto-download operations.
     *
     * See {@link #setAutoDownloadSizeThreshold(long)} for details.
     *
     * @return the size threshold for auto-download operations
     */
    public abstract long getAutoDownloadSizeThreshold();

    /**
     * Sets which Mime Types will be automatically downloaded to the local device.
     *
     * @param autoDownloadMimeTypes MIME Type list to auto-download.
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient setAutoDownloadMimeTypes(Collection<String> autoDownloadMimeTypes);

    /**
     * Returns which MIME Types will be automatically downloaded to the local device.
     *
     * @return which MIME Types will be automatically downloaded to the local device
     */
    public abstract Set<String> getAutoDownloadMimeTypes();

    /**
     * Sets the maximum storage capacity that can be used to cache Messages and Message content
     * on-device.
     *
     * @param diskCapacity Storage limit available to this client
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient setDiskCapacity(long diskCapacity);

    /**
     * Returns the maximum storage capacity that can be used to cache Messages and Message content.
     *
     * See {@link #setDiskCapacity(long)} for details.
     *
     * @return the maximum storage capacity that can be used to cache Messages and Message content
     */
    public abstract long getDiskCapacity();

    /**
     * Returns the internal disk utilization of the app data.
     *
     * @return the internal disk utilization of the app data.
     */
    public abstract long getDiskUtilization();

    /**
     * Registers a typing indicator listener which will be notified of incoming typing indicators.
     *
     * @param listener TypingIndicatorListener to be notified of incoming typing indicators
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient registerTypingIndicator(LayerTypingIndicatorListener listener);

    /**
     * Unregisters from receiving typing indicator event callbacks
     *
     * @param listener the {@link LayerTypingIndicatorListener} to be unregistered
     * @return this {@code LayerClient} for chaining
     */
    public abstract LayerClient unregisterTypingIndicator(LayerTypingIndicatorListener listener);

    /**
     * Returns the app ID URI provided to this LayerClient during initialization.
     *
     * @return the app ID URI provided to this LayerClient during initialization
     */
    public abstract Uri getAppId();

    /**
     * Returns in-order list of policies
     *
     * @return the policies in order
     */
    public abstract List<Policy> getPolicies();

    /**
     * Validate a Policy. If this method returns false, then the Policy cannot be added via {@link #addPolicy(Policy)} or {@link #insertPolicy(Policy, int)}.
     * @return true if the Policy is valid
     */
    public abstract boolean validatePolicy(Policy policy);
    public abstract boolean addPolicy(Policy policy);
    public abstract boolean insertPolicy(Policy policy, int index);
    public abstract boolean removePolicy(Policy policy);

    /**
     * Register a {@link LayerPolicyListener} to be notified of changes to the client's Policies and of Policy errors.
     */
    public abstract LayerClient registerPolicyListener(LayerPolicyListener policyListener);

    /**
     * Unregister a previously registered {@link LayerPolicyListener}.
     */
    public abstract LayerClient unregisterPolicyListener(LayerPolicyListener policyListener);

    /**
     * Register a {@link LayerObjectExceptionListener} to be notified when an object encounters an exceptional state.
     */
    public abstract LayerClient registerObjectExceptionListener(LayerObjectExceptionListener listener);

    /**
     * Unregister a previously registered {@link LayerObjectExceptionListener}.
     */
    public abstract LayerClient unregisterObjectExceptionListener(LayerObjectExceptionListener listener);

    /**
     * Sets whether the SDK logs debugging and/or other diagnostics statements.
     *
     * @param context Android context
     * @param availability {@code true} to enable logging, {@code false} to disable it
     */
    public static void setLoggingEnabled(Context context, boolean availability) {
        k.a(context, availability);
    }

    /**
     * Returns whether the SDK is currently logging.
     *
     * @return true if logging is enabled
     */
    public static boolean isLoggingEnabled() {
        return k.a();
    }

    /**
     * Collects important state and other information from the SDK and returns it in a String.
     *
     * @return important state and other information from the SDK
     */
    public static String getInfo() {
        return k.b();
    }

    /**
     * Return version of current SDK
     *
     * @return version of current SDK
     */
    public static String getVersion() {
        return "0.23.1";
    }

    /**
     * Sends a log file that can be used for debugging.
     *
     * @param client the LayerClient whose logs are sent.
     * @param activity Android Activity used to send the log files.
     */
    public static void sendLogs(LayerClient client, Activity activity) {
        k.a(client, activity);
    }

    /**
     * Listen for an objectId to become available. The callback is notified when the content is available
     * or when it could not be made available.
     *
     * @param contentId the ID of the content
     * @param callback callback notified of the result
     */
    public abstract void waitForContent(@NonNull Uri contentId, @NonNull ContentAvailableCallback callback);

    /**
     * Listen for an objectId to become available. The callback is notified when the content is available
     * or when it could not be made available.
     *
     * @param contentId the ID of the content
     * @param timeout in milliseconds
     * @param callback callback notified of the result
     */
    public abstract void waitForContent(@NonNull Uri contentId, long timeout, @NonNull ContentAvailableCallback callback);


    public enum DeauthenticationAction {
        INVALID,
        KEEP_LOCAL_DATA,
        CLEAR_LOCAL_DATA,
    }

    public enum DeletionMode {
        /**
         * Deletes content only for this user's devices.
         */
        ALL_MY_DEVICES,

        /**
         * Deletes content for all of this user's devices and all other participants in the conversation.
         */
        ALL_PARTICIPANTS
    }
}

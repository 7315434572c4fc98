/*
 * Implements the messaging client: the public calls for conversations and messages read and write
 * through a ChangeableCache backed by a SyncPersistence database, while Transport, Authentication
 * and a set of background tasks handle login, connection, push and sync. Changes made in the cache
 * come back through onChangeEvent and are posted to two event buses, and the authentication,
 * connection and sync listener queues are called through runnables posted to the main thread.
 * Activity lifecycle callbacks update a bit mask of flags guarded by mFlagLock; the foreground bit
 * starts and stops a 30-second sync timer, and the suppress bit controls push notifications. Most
 * data calls throw NotAuthenticatedException until the session has a user, so authenticate must
 * finish first; alertAuthenticated then registers push, begins the push stream and runs the first
 * sync.
 */
package com.calroto.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.exceptions.NotAuthenticatedException;
import com.calroto.sdk.internal.cache.CacheDelegate;
import com.calroto.sdk.internal.cache.ChangeEvent;
import com.calroto.sdk.internal.cache.ChangeableCache;
import com.calroto.sdk.internal.cache.MessageParts;
import com.calroto.sdk.internal.cache.PrivateChange;
import com.calroto.sdk.internal.cache.Transaction;
import com.calroto.sdk.internal.cache.model.Conversation2;
import com.calroto.sdk.internal.cache.model.KeyedValue;
import com.calroto.sdk.internal.cache.model.Message2;
import com.calroto.sdk.internal.cache.model.ParticipantImpl;
import com.calroto.sdk.internal.config.ConfigAlerter;
import com.calroto.sdk.internal.config.ConfigListener;
import com.calroto.sdk.internal.config.ConfigNotifier;
import com.calroto.sdk.internal.gcm.GcmAlerter;
import com.calroto.sdk.internal.gcm.GcmRegistry;
import com.calroto.sdk.internal.persistence.EventPersistence;
import com.calroto.sdk.internal.persistence.SqlPersistence;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.resolver.ConfigFetcher;
import com.calroto.sdk.internal.resolver.ConfigSource;
import com.calroto.sdk.internal.sync.Synchronizer;
import com.calroto.sdk.internal.task.AuthenticateTask;
import com.calroto.sdk.internal.task.BeginPushTask;
import com.calroto.sdk.internal.task.ChallengeAnswerTask;
import com.calroto.sdk.internal.task.ConnectConfigTask;
import com.calroto.sdk.internal.task.ConnectTask;
import com.calroto.sdk.internal.task.DeauthenticateTask;
import com.calroto.sdk.internal.task.DisconnectTask;
import com.calroto.sdk.internal.task.EndPushTask;
import com.calroto.sdk.internal.task.SetGcmPushTokenTask;
import com.calroto.sdk.internal.util.AuthDelegate;
import com.calroto.sdk.internal.util.ConversationIndexer;
import com.calroto.sdk.internal.util.SyncTimer;
import com.calroto.sdk.internal.util.UserAgent;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.services.LayerReceiver;
import com.calroto.transport.auth.AuthCallback;
import com.calroto.transport.auth.AuthPersistence;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.auth.Credentials;
import com.calroto.transport.config.Config;
import com.calroto.transport.config.ConfigResolver;
import com.calroto.transport.connection.PushListener;
import com.calroto.transport.connection.SyncEvent;
import com.calroto.transport.connection.Transport;
import com.calroto.transport.connection.TransportContext;
import com.calroto.transport.thrift.EventType;

import lib.eventbus.core.Event;
import lib.eventbus.core.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Serves as the public client and as the callback target for activity lifecycle, configuration,
 * cache changes, authentication and the push stream, so the collaborators built in the constructor
 * all report back to this one object.
 */
public class LayerClientImpl extends LayerClient implements Application.ActivityLifecycleCallbacks, ConfigListener, ConfigNotifier, ChangeableCache.Listener, AuthCallback, PushListener {


    /**
     * Builds the transport identity from the app id plus the device id, SDK version and user agent
     * that UserAgent reads from the given context.
     */
    public static TransportContext defaultTransportContext(Context applicationContext, UUID appId) {
        return new TransportContext(
                appId,
                UserAgent.getAndroidId(applicationContext),
                UserAgent.getSdkVersion(),
                UserAgent.getUserAgent(applicationContext)
        );
    }

    /**
     * A concurrent queue, so listeners can be added or removed on any thread while a main-thread
     * runnable iterates it; the iterator is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<LayerSyncListener> syncListeners = new ConcurrentLinkedQueue<LayerSyncListener>();

    /**
     * Supplies the database name used once in the constructor to open the sync persistence; the
     * constructor rejects null.
     */
    private final DatabaseNameProvider options;
    private final Context appContext;
    private ConfigResolver configResolver;
    private final TransportContext transportContext;
    private Transport transport;
    private Authentication authentication;
    private Synchronizer synchronizer;
    /**
     * Bound to the main looper; every listener notification in this class is posted through it, so
     * listeners always run on the main thread.
     */
    private Handler mainHandler;
    /**
     * Public bus that receives LayerChangeEvent objects built in onChangeEvent; user change
     * listeners register here.
     */
    private EventBus changeEventBus;
    /**
     * Internal bus that receives the raw ChangeEvent from the cache before it is converted, for
     * listeners added through registerPrivateEventListener.
     */
    private EventBus privateEventBus;
    private LayerNotificationCallback notificationCallback;
    /**
     * Assigned inside a runnable posted to the main thread by the constructor, so it stays null
     * until the main looper has run that runnable.
     */
    private SyncTimer syncTimer;
    private SyncPersistence syncPersistence;
    /**
     * Foreground cache that the public getters and all local edits go through; each sync builds a
     * separate background cache over the same persistence.
     */
    private ChangeableCache changeableCache;
    private ConfigAlerter configAlerter;
    /**
     * Read only in alertAuthenticated; when null, push registration is skipped.
     */
    private String gcmSenderId;
    private GcmAlerter gcmAlerter;

    /**
     * Uses the default transport context for the app id and a SqlPersistence on the context for
     * stored credentials.
     */
    public LayerClientImpl(Context context, ConfigResolver resolver, UUID appId, DatabaseNameProvider options) {
        this(context, defaultTransportContext(context, appId), resolver, options, new SqlPersistence(context));
    }

    /**
     * Same defaults as above, but with caller-supplied credential persistence.
     */
    public LayerClientImpl(Context context, ConfigResolver resolver, UUID appId, DatabaseNameProvider options, AuthPersistence authPersistence) {
        this(context, defaultTransportContext(context, appId), resolver, options, authPersistence);
    }

    /**
     * Uses a caller-supplied transport context and a SqlPersistence for credentials.
     */
    public LayerClientImpl(Context context, TransportContext transportContext, ConfigResolver resolver, DatabaseNameProvider options) {
        this(context, transportContext, resolver, options, new SqlPersistence(context));
    }

    /**
     * Main constructor; every other constructor and both factory methods end up here.
     */
    public LayerClientImpl(Context context, final TransportContext transportContext, ConfigResolver resolver, DatabaseNameProvider options, AuthPersistence authPersistence) {
        // Checked before anything else is built, because the database name from options is needed
        // to open the sync persistence further down.
        if (options == null) {
            throw new IllegalArgumentException("Null options provided.");
        }

        // The configuration is resolved once here and given to both Authentication and Transport;
        // the resolver is kept so connect and reconnect can fetch it again later.
        Config config = resolver.getConfig();
        this.options = options;

        // Activity status
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }

        // Registering for lifecycle callbacks feeds updateActivityState; when the context is
        // neither an Application nor an Activity, no states are tracked and mFlag keeps its
        // starting value.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        } else if (appContext instanceof Activity) {
            ((Activity) appContext).getApplication().registerActivityLifecycleCallbacks(this);
        }

        this.transportContext = transportContext;

        mainHandler = new Handler(Looper.getMainLooper());

        configResolver = resolver;

        // The client registers itself as a subscriber on both buses; its onEvent methods below are
        // the subscriber methods.
        changeEventBus = new EventBus();
        changeEventBus.setLoggingEnabled(false);
        changeEventBus.register(this);

        privateEventBus = new EventBus();
        privateEventBus.setLoggingEnabled(false);
        privateEventBus.register(this);

        // Passing this as the AuthCallback routes server challenges to onChallenge.
        authentication = new Authentication(transportContext, config, authPersistence, this, new AuthDelegate());

        // The transport uses the authentication object for its requests and this client as its
        // PushListener, so stream events arrive in onPushEvent and onPushError.
        transport = new Transport(transportContext, config, authentication, 2, this);
        // Each hostname check is handed to the platform's default HTTPS hostname verifier.
        transport.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        synchronizer = new Synchronizer();

        // One persistence object opened on the options database; getSyncPersistence and
        // getEventPersistence both return it.
        this.syncPersistence = new SyncPersistence(appContext, options.getDatabaseName());

        // Setting this client as listener routes every committed change in the foreground cache to
        // onChangeEvent.
        changeableCache = new ChangeableCache(syncPersistence);
        changeableCache.setListener(this);

        // Registers with LayerReceiver; onEvent(LayerReceiver.ServiceEvent) below starts a sync
        // when it reports CONNECTION_AVAILABLE.
        LayerReceiver.register(this);

        // The timer is created in a runnable posted to the main handler, so it is built on the
        // main thread; each tick every 30000 ms runs synchronize(true), and it runs only between
        // setFlags and unsetFlags calls that carry the foreground bit.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                syncTimer = new SyncTimer(30000L, new SyncTimer.TimerCallback() {
                    @Override
                    public void onTick() {
                        LayerClientImpl.this.synchronize(true);
                    }
                });
            }
        });
    }

    /**
     * Create a basic LayerClient.
     * <p/>
     * The client uses the default configuration resolver and the "layer.db" database.
     *
     * @param context     android context that will be bound to this client.
     * @param appId       The Layer App ID.
     * @param gcmSenderId senderId for google cloud messaging pushes; push registration is skipped when `null`.
     * @return A new LayerClient
     */
    public static LayerClient defaultClient(Context context, UUID appId, String gcmSenderId) {
        // The same transport context goes to the resolver and to the client, so configuration
        // fetches and later connections identify the same app and device.
        TransportContext transportContext = defaultTransportContext(context, appId);
        // Configuration is fetched from ConfigSource.DEFAULT_SOURCE through a ConfigFetcher.
        ConfigResolver resolver = new ConfigFetcher(context, new ConfigSource(), transportContext, ConfigSource.DEFAULT_SOURCE);
        // Fixed provider: this client always stores its data in a database named "layer.db".
        DatabaseNameProvider options = new DatabaseNameProvider() {
            @Override
            public String getDatabaseName() {
                return "layer.db";
            }
        };
        LayerClientImpl clientImpl = new LayerClientImpl(context, transportContext, resolver, options, new SqlPersistence(context));
        // The constructors take no sender id, so it is set right after construction; null leaves
        // push registration off.
        clientImpl.setGcmSenderId(gcmSenderId);
        return clientImpl;
    }

    /**
     * Create a LayerClient, with full controls.
     *
     * @param context          android context that will be bound to this client.
     * @param transportContext to connect with.
     * @param gcmSenderId      senderId for google cloud messaging pushes; push registration is skipped when `null`.
     * @param configResolver   to provide our configuration
     * @param databaseOptions  that provide the database name.
     * @return a new client instance.
     */
    public static LayerClient testClient(Context context,
                                         TransportContext transportContext,
                                         String gcmSenderId,
                                         ConfigResolver configResolver,
                                         DatabaseNameProvider databaseOptions) {

        // Same path as defaultClient, except the caller supplies the transport context, resolver
        // and database name.
        LayerClientImpl clientImpl = new LayerClientImpl(context, transportContext, configResolver, databaseOptions, new SqlPersistence(context));
        clientImpl.setGcmSenderId(gcmSenderId);
        return clientImpl;
    }

    /*******
     * Conversations
     *
     *
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Uri> getConversationIds() {
        // Each data call starts with this guard; isAuthenticated is true only when the session
        // holds a user id.
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get conversation IDs when no user is authenticated.");
        }

        // Ids come straight from the persistence layer rather than from the cache.
        return getSyncPersistence().getConversationIds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Conversation getConversation(Uri conversationId) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get conversation when no user is authenticated.");
        }

        // Lookups go through the foreground cache, so objects changed locally but not yet synced
        // are returned as they are now.
        return getChangeableCache().getConversation(conversationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Conversation> getConversations(List<Uri> conversationIds) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get conversations when no user is authenticated.");
        }

        // The raw List cast retypes the cache's list as List<Conversation>; a cast never copies,
        // so the caller gets the list the cache returned.
        return (List) getChangeableCache().getConversations(conversationIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Conversation> getConversations() {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get conversations when no user is authenticated.");
        }

        // All conversations known to the foreground cache, retyped by the same raw cast.
        return (List) getChangeableCache().getAllConversations();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Conversation> getConversationsWithParticipants(List<String> participants) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get conversations when no user is authenticated.");
        }

        // The current user is always added to the query. The list is copied before the add so the
        // caller's list is never changed and may be fixed-size; for example ["bob"] with user
        // "alice" is queried as ["bob", "alice"].
        if (!participants.contains(getAuthenticatedUserId())) {
            participants = new LinkedList<String>(participants);
            participants.add(getAuthenticatedUserId());
        }

        return (List) getChangeableCache().getConversationsByParticipants(participants);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addParticipants(Conversation conversation, List<String> participantIds) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot add participants when no user is authenticated.");
        }

        // Each id becomes a participant stamped with the conversation id and the current time.
        List<ParticipantImpl> participantImpls = new LinkedList<ParticipantImpl>();
        for (String participantId : participantIds) {
            ParticipantImpl participant = new ParticipantImpl(participantId);
            participant.setConversationId(((Conversation2) conversation).getId());
            participant.setTimestamp(new Date());
            participantImpls.add(participant);
        }

        // An unsaved conversation only gets its in-memory participants set; sendMessage reads them
        // back when it inserts the conversation on the first send.
        if (((Conversation2) conversation).isNew()) {
            ((Conversation2) conversation).setParticipants(participantImpls);
        } else {
            // A stored conversation is changed inside a cache transaction and written by commit,
            // which reaches onChangeEvent through the cache listener.
            Transaction transaction = getChangeableCache().beginTransaction();
            ((Conversation2) conversation).addParticipants(participantImpls);
            getChangeableCache().updateConversation(transaction, (Conversation2) conversation);
            transaction.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeParticipants(Conversation conversation, List<String> participantIds) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot remove participants when no user is authenticated.");
        }

        // Participants are built the same way as in addParticipants, so removal gets conversation
        // id and timestamp set just as addition does.
        List<ParticipantImpl> participantImpls = new LinkedList<ParticipantImpl>();
        for (String participantId : participantIds) {
            ParticipantImpl participant = new ParticipantImpl(participantId);
            participant.setConversationId(((Conversation2) conversation).getId());
            participant.setTimestamp(new Date());
            participantImpls.add(participant);
        }

        // Unsaved conversations drop the participants in memory only; stored ones are changed and
        // updated in a committed transaction.
        if (((Conversation2) conversation).isNew()) {
            ((Conversation2) conversation).removeUnsavedParticipants(participantImpls);
        } else {
            Transaction transaction = getChangeableCache().beginTransaction();
            ((Conversation2) conversation).removeParticipants(participantImpls);
            getChangeableCache().updateConversation(transaction, (Conversation2) conversation);
            transaction.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteConversation(Conversation conversation) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot delete conversation when no user is authenticated.");
        }

        // A conversation that was never stored cannot be deleted and throws; one already deleted
        // returns quietly, so repeated calls are harmless.
        if (((Conversation2) conversation).isNew()) {
            throw new IllegalArgumentException("Cannot delete a new conversation");
        } else if (conversation.isDeleted()) {
            return;
        }

        // Messages and conversation are marked in one transaction with one shared timestamp, so
        // they are written together on commit.
        Transaction transaction = getChangeableCache().beginTransaction();

        List<Message2> messages = getChangeableCache().getMessagesOf((Conversation2) conversation);
        Date now = new Date();
        for (Message2 message : messages) {
            // Messages already marked deleted are skipped, so their earlier deletion is left as it
            // was.
            if (!message.isDeleted()) {
                getChangeableCache().markMessageDeleted(1, transaction, message, now);
            }
        }
        getChangeableCache().markConversationDeleted(1, transaction, (Conversation2) conversation, now);

        transaction.commit();
    }

    /**
     * Validates a conversation before it is first inserted and returns it cast to Conversation2.
     */
    private static Conversation2 checkConversation(Conversation conversation) {
        if (!(conversation instanceof Conversation2)) {
            throw new IllegalArgumentException("Invalid message type");
        }
        if (conversation.getParticipants() == null) {
            throw new IllegalArgumentException("Null participants");
        }
        if (conversation.getParticipants().isEmpty()) {
            throw new IllegalArgumentException("No participants");
        }
        // The limit is 25 participants; 26 fails with "Participant count of 26 is more than 25".
        if (conversation.getParticipants().size() > 25) {
            throw new IllegalArgumentException("Participant count of " + conversation.getParticipants().size() + " is more than 25");
        }
        // Each entry is checked so a null id never reaches the cache.
        for (String p : conversation.getParticipants()) {
            if (p == null) {
                throw new IllegalArgumentException("Null participant");
            }
        }

        return (Conversation2) conversation;
    }

    /**********
     * Messages
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMessage(Message message) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot send message when no user is authenticated.");
        }

        // Only messages of the client's own Message2 type can be sent; any other implementation
        // throws.
        if (!(message instanceof Message2)) {
            throw new IllegalArgumentException("Invalid message type");
        }

        Message2 message1 = (Message2) message;

        if (message1.getMessageParts() == null) {
            throw new IllegalArgumentException("Null message parts");
        }
        // Sums the byte length of every part and rejects a total above 65536 bytes; three parts of
        // 30000 bytes (90000) throw, two (60000) pass. A null part or null data throws before any
        // size is compared.
        long contentSize = 0;
        for (MessagePart messagePart : message1.getMessageParts()) {
            if (messagePart == null) {
                throw new IllegalArgumentException("Null message part");
            }
            if (messagePart.getData() == null) {
                throw new IllegalArgumentException("Null message part data");
            }
            contentSize += messagePart.getData().length;
        }
        if (contentSize > 64 * 1024) {
            throw new IllegalArgumentException("Content size is greater than 64kb");
        }


        // Only the two reserved push notification keys may be set before sending; the first other
        // key found throws and names that key.
        Set<KeyedValue> keyedValues = message1.getMetadataValues();
        if (keyedValues != null && !keyedValues.isEmpty()) {
            for (KeyedValue keyedValue : keyedValues) {
                if (keyedValue.getKey().equals(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.toString())
                        || keyedValue.getKey().equals(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.toString())) {
                    continue;
                }
                throw new IllegalArgumentException("Arbitrary metadata keys not implemented: " + keyedValue.getKey());
            }
        }

        // Checked after the content checks, so a message with bad content fails on content even if
        // it was already sent.
        if (!message1.isNew()) {
            throw new IllegalArgumentException("Message has already been sent");
        }

        // One transaction covers inserting a new conversation, inserting the message and updating
        // the conversation; nothing is written until commit.
        Transaction transaction = getChangeableCache().beginTransaction();

        Conversation2 conversation = (Conversation2) message.getConversation();
        // On the first message of a new conversation, the creation time and participants are set,
        // the current user is added if missing, and checkConversation runs before the insert. With
        // 25 given participants plus the sender the count is 26 and it throws, before commit.
        if (conversation.isNew()) {
            conversation.setCreatedAt(MessageParts.getCreatedAt());
            List<String> participantIds = new LinkedList<String>();
            if (conversation.getParticipants() != null) {
                participantIds.addAll(conversation.getParticipants());
            }
            if (!participantIds.contains(getAuthenticatedUserId())) {
                participantIds.add(getAuthenticatedUserId());
            }
            List<ParticipantImpl> participantImpls = new LinkedList<ParticipantImpl>();
            for (String participantId : participantIds) {
                ParticipantImpl participant = new ParticipantImpl(participantId);
                participant.setConversationId(conversation.getId());
                participant.setTimestamp(new Date());
                participantImpls.add(participant);
            }
            conversation.setParticipants(participantImpls);
            conversation = checkConversation(message.getConversation());
            getChangeableCache().insertConversation(transaction, conversation);
        }

        // The new message takes the position after the latest index stored for the conversation;
        // latest index 7 gives position 8.
        Integer lastPosition = getSyncPersistence().getLatestIndex(((Conversation2) message.getConversation()).getId());
        message1.setSentAt(MessageParts.getSentAt());
        message1.setSenderUserId(getAuthenticatedUserId());
        // The sender's own status is set to READ so the sender's message never shows as unread to
        // them.
        message.getRecipientStatus().put(getAuthenticatedUserId(), Message.RecipientStatus.READ);
        message1.setPosition(lastPosition + 1);

        getChangeableCache().insertMessage(transaction, message1);

        // The conversation's last message is set and saved in the same transaction as the message
        // itself.
        conversation.setLastMessage(message);
        getChangeableCache().updateConversation(transaction, conversation);

        transaction.commit();

        // A sync starts right after commit, so the message is sent as soon as the user is logged
        // in and a network is present; otherwise synchronize returns at once.
        synchronize(true);
    }

    /**
     * Marks another user's delivered message as read for the current user.
     */
    public void markMessageAsRead(Message message) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot mark message read when no user is authenticated.");
        }

        // Unsent messages and the user's own messages both throw; only stored messages from others
        // can be marked.
        if (((Message2) message).isNew()) {
            throw new IllegalArgumentException("Cannot mark a new message read");
        } else if (message.getSentByUserId().equals(getAuthenticatedUserId())) {
            throw new IllegalArgumentException("Cannot mark your own message read");
        }

        // PENDING and SENT mean not yet delivered and throw; READ throws so a message is never
        // marked twice; any other status is changed to READ and saved in a committed transaction.
        Message.RecipientStatus recstatus = message.getRecipientStatus(getAuthenticatedUserId());
        switch (recstatus) {
            case PENDING:
            case SENT:
                throw new IllegalArgumentException("Message is not delivered");

            case READ:
                throw new IllegalArgumentException("Message is already read");
            default:
                Transaction transaction = getChangeableCache().beginTransaction();

                ((Message2) message).updateRecipientStatus(getAuthenticatedUserId(), Message.RecipientStatus.READ, null);
                getChangeableCache().updateMessage(transaction, (Message2) message);

                transaction.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Uri> getMessageIds(Conversation conversation) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get message IDs when no user is authenticated.");
        }

        // Ids are read from persistence by conversation id.
        return getSyncPersistence().getMessageIds(((Conversation2) conversation).getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message getMessage(Uri messageId) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get message when no user is authenticated.");
        }

        return getChangeableCache().getMessage(messageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Message> getMessages(List<Uri> messageIds) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get messages when no user is authenticated.");
        }

        return (List) getChangeableCache().getMessages(messageIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Message> getMessages(Conversation conversation) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get messages when no user is authenticated.");
        }

        // Reads the conversation's messages from the foreground cache, retyped by a raw cast.
        return (List) getChangeableCache().getMessagesOf((Conversation2) conversation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteMessage(Message message) {
        if (!isAuthenticated()) {
            throw new NotAuthenticatedException("Cannot get messages when no user is authenticated.");
        }

        // Unsaved messages throw, and already deleted ones return quietly.
        if (((Message2) message).isNew()) {
            throw new IllegalArgumentException("Message is not persisted");
        }

        if (message.isDeleted()) {
            return;
        }

        Transaction transaction = getChangeableCache().beginTransaction();

        // The message is marked deleted first, then, when needed, the conversation is re-indexed
        // in the same transaction so both land on one commit.
        getChangeableCache().markMessageDeleted(1, transaction, (Message2) message, new Date());
        // Integer is boxed, so equals compares the values; a message whose index equals
        // Integer.MAX_VALUE skips the re-index.
        if (!message.getIndex().equals(Integer.MAX_VALUE)) {
            ConversationIndexer.indexConversations(Arrays.asList((Conversation2) message.getConversation()), getEventPersistence(), getChangeableCache(), transaction);
        }

        transaction.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMetadata(Message message, Map<String, String> metadataMap) {
        // Makes the message's metadata match the map exactly. Existing values are indexed by key;
        // keys in the map update the existing value in place or add a new one, and any old key not
        // in the map is removed. With existing {a, b} and map {a, c}: a is updated, c is added, b
        // is removed. Only the message object changes; nothing here writes to the cache.
        Map<String, KeyedValue> originalValues = new HashMap<String, KeyedValue>();
        if (((Message2) message).getMetadataValues() != null) {
            for (KeyedValue keyedValue : ((Message2) message).getMetadataValues()) {
                originalValues.put(keyedValue.getKey(), keyedValue);
            }
        }

        List<String> handledKeys = new LinkedList<String>();
        for (Map.Entry<String, String> entry : metadataMap.entrySet()) {
            try {
                if (originalValues.containsKey(entry.getKey())) {
                    // Values are stored as UTF-8 bytes; a key that is updated is recorded so it is
                    // not removed as stale later.
                    originalValues.get(entry.getKey()).setValue(entry.getValue().getBytes("UTF-8"));
                    handledKeys.add(entry.getKey());
                } else {
                    KeyedValue keyedValue = new KeyedValue();
                    // New values target the message; the two reserved push keys are TRANSIENT and
                    // every other key is SYNCABLE.
                    keyedValue.setTarget(KeyedValue.Target.MESSAGE);
                    if (entry.getKey().equals(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.toString())) {
                        keyedValue.setSync(KeyedValue.Sync.TRANSIENT);
                    } else if (entry.getKey().equals(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.toString())) {
                        keyedValue.setSync(KeyedValue.Sync.TRANSIENT);
                    } else {
                        keyedValue.setSync(KeyedValue.Sync.SYNCABLE);
                    }
                    keyedValue.setKey(entry.getKey());
                    keyedValue.setValue(entry.getValue().getBytes("UTF-8"));
                    ((Message2) message).addMetadataValue(keyedValue);
                }

            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not reached for that
                // charset name.
                e.printStackTrace();
            }
        }

        // Whatever is left in originalValues after this was not named in the map and counts as
        // stale.
        for (String key : handledKeys) {
            originalValues.remove(key);
        }

        if (((Message2) message).getMetadataValues() != null) {
            // Each stale value is removed from the message's own metadata set.
            for (KeyedValue staleValue : originalValues.values()) {

                ((Message2) message).getMetadataValues().remove(staleValue);
            }
        }
    }

    /**
     * Runs for each change event from the foreground cache listener. The raw event goes to the
     * private bus first; then each private change is converted, null results are dropped, and the
     * public bus gets a LayerChangeEvent, even when the list is empty.
     */
    @Override
    public void onChangeEvent(ChangeEvent changeEvent) {
        privateEventBus.post(changeEvent);
        List<LayerChange> layerChanges = new LinkedList<LayerChange>();
        for (PrivateChange privateChange : changeEvent.getChanges()) {
            LayerChange change = privateChange.toLayerChange();
            if (change != null) {
                layerChanges.add(change);
            }
        }
        changeEventBus.post(new LayerChangeEvent(this, layerChanges));
    }

    public void onEvent(Event event) {
        // Subscriber method for the buses this client registers itself with; intentionally empty.
    }

    /**********
     * Events
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient registerEventListener(LayerChangeEventListener changeEventListener) {
        // The isRegistered check keeps a listener from being registered twice on the public bus.
        if (!changeEventBus.isRegistered(changeEventListener)) {
            changeEventBus.register(changeEventListener);
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient unregisterEventListener(LayerChangeEventListener toRemove) {
        if (changeEventBus.isRegistered(toRemove)) {
            changeEventBus.unregister(toRemove);
        }

        return this;
    }

    /**
     * Any object can subscribe to the private bus and receive the raw cache change events.
     */
    public LayerClient registerPrivateEventListener(Object privateEventListener) {
        if (!privateEventBus.isRegistered(privateEventListener)) {
            privateEventBus.register(privateEventListener);
        }

        return this;
    }

    public LayerClient unregisterPrivateEventListener(Object toRemove) {
        if (privateEventBus.isRegistered(toRemove)) {
            privateEventBus.unregister(toRemove);
        }

        return this;
    }

    /**********
     * Authentication*
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthenticatedUserId() {
        // Walks authentication, session state and user, and returns null at the first missing
        // link; isAuthenticated relies on this.
        if (authentication == null) {
            return null;
        } else if (authentication.getSessionState() == null) {
            return null;
        } else if (authentication.getSessionState().getUser() == null) {
            return null;
        } else {
            return authentication.getSessionState().getUser().getUserId();
        }
    }

    /**
     * Concurrent queue of authentication listeners, iterated inside main-thread runnables.
     */
    private ConcurrentLinkedQueue<LayerAuthenticationListener> layerAuthenticationListeners = new ConcurrentLinkedQueue<LayerAuthenticationListener>();

    // Map to store all locally alive clients instance
    public static ConcurrentHashMap<UUID, LayerClientImpl> activeClients = new ConcurrentHashMap<UUID, LayerClientImpl>();


    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient authenticate() {
        // Resets the sync persistence and prepares the synchronizer before the async task starts;
        // the result reaches listeners later through alertAuthenticated, onChallenge or
        // alertAuthenticationError.
        getSyncPersistence().reset();
        synchronizer.prepare();

        AuthenticateTask authenticateTask = new AuthenticateTask(this);
        authenticateTask.execute(new AuthenticateTask.AuthenticateArgs(getTransport()));
        return this;
    }

    private boolean isAuthenticated() {
        return getAuthenticatedUserId() != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient deauthenticate() {
        // When no user is logged in, listeners are still told of deauthentication and no task is
        // started.
        if (!isAuthenticated()) {
            alertDeauthenticated();
            return this;
        }

        // The sync is cancelled before push registration is cleared. getLayerUserId has no null
        // checks, so the guard above ensures a session user exists at this point.
        synchronizer.cancel();

        GcmRegistry.clearPushRegistration(appContext, this, getLayerUserId());

        DeauthenticateTask deauthenticateTask = new DeauthenticateTask(this);
        deauthenticateTask.execute(new DeauthenticateTask.DeauthArgs(getTransport()));
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void answerAuthenticationChallenge(String identityToken) {
        // Prepares the synchronizer, then sends the identity token through an async task on the
        // authentication object.
        synchronizer.prepare();

        ChallengeAnswerTask challengeAnswerTask = new ChallengeAnswerTask(this);
        challengeAnswerTask.execute(new ChallengeAnswerTask.ChallengeArgs(authentication, identityToken));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient registerAuthenticationListener(LayerAuthenticationListener authenticationListener) {
        // contains uses equals, so an equal listener is not added twice.
        if (layerAuthenticationListeners.contains(authenticationListener)) {
            return this;
        }

        layerAuthenticationListeners.add(authenticationListener);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient unregisterAuthenticationListener(LayerAuthenticationListener authenticationListener) {
        layerAuthenticationListeners.remove(authenticationListener);
        return this;
    }

    /**
     * Called once a login succeeds. It records this client in activeClients under the user's UUID,
     * registers push when a sender id is set, opens the push stream and starts a sync, then tells
     * listeners on the main thread with the given user id.
     */
    public void alertAuthenticated(final String userId) {
        activeClients.put(getLayerUserId(), this);
        if (gcmSenderId != null) {
            GcmRegistry.registerPush(appContext, this, getLayerUserId(), gcmSenderId);
        }
        beginPush();
        synchronize(true);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : layerAuthenticationListeners) {
                    listener.onAuthenticated(LayerClientImpl.this, userId);
                }
            }
        });
    }

    /**
     * Only posts the callback; this method changes no session or client state.
     */
    public void alertDeauthenticated() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : layerAuthenticationListeners) {
                    listener.onDeauthenticated(LayerClientImpl.this);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChallenge(final String nonce) {
        // The server's nonce is handed to each authentication listener on the main thread, which
        // should answer it through answerAuthenticationChallenge.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : layerAuthenticationListeners) {
                    listener.onAuthenticationChallenge(LayerClientImpl.this, nonce);
                }
            }
        });
    }

    /**
     * Error code and text are passed to listeners unchanged.
     */
    public void alertAuthenticationError(final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : layerAuthenticationListeners) {
                    listener.onAuthenticationError(LayerClientImpl.this, code, message);
                }
            }
        });
    }

    /**********
     * Connection
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient connect() {
        // Starts two async tasks back to back: one with the config resolver, one with the
        // transport. The method does not wait for either; results arrive through the connection
        // alerts.
        synchronizer.prepare();
        ConnectConfigTask connectConfigTask = new ConnectConfigTask(this);
        connectConfigTask.execute(configResolver);

        ConnectTask connectTask = new ConnectTask(this);
        connectTask.execute(new ConnectTask.ConnectArgs(getTransport()));
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient disconnect() {
        // The disconnect task gets both the synchronizer and the transport; the method returns
        // without waiting.
        DisconnectTask disconnectTask = new DisconnectTask(this);
        disconnectTask.execute(new DisconnectTask.DisconnectArgs(synchronizer, getTransport()));
        return this;
    }

    /**
     * Reconnects the transport using the current configuration.
     */
    public void reconnect() {
        // Runs on the calling thread with a freshly resolved configuration; an IOException is
        // printed and not passed on.
        try {
            transport.connect(configResolver.getConfig());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Concurrent queue of connection listeners, iterated inside main-thread runnables.
     */
    private ConcurrentLinkedQueue<LayerConnectionListener> layerConnectionListeners = new ConcurrentLinkedQueue<LayerConnectionListener>();

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient registerConnectionListener(LayerConnectionListener connectionListener) {
        // Duplicate registrations are skipped, checked with equals.
        if (layerConnectionListeners.contains(connectionListener)) {
            return this;
        }

        layerConnectionListeners.add(connectionListener);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerClient unregisterConnectionListener(LayerConnectionListener connectionListener) {
        layerConnectionListeners.remove(connectionListener);
        return this;
    }

    @Override
    public void alertConnectionConnected() {
        // Each connection alert posts one runnable that calls every registered listener in order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener listener : layerConnectionListeners) {
                    listener.onConnectionConnected(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public void alertConnectionDisconnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener listener : layerConnectionListeners) {
                    listener.onConnectionDisconnected(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public void alertConnectionError(final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener listener : layerConnectionListeners) {
                    listener.onConnectionError(LayerClientImpl.this, code, message);
                }
            }
        });
    }

    /*********************
     * Sync
     */

    @Override
    public LayerClient registerSyncListener(LayerSyncListener syncListener) {
        // Same rule as the other listener queues: one entry per equal listener.
        if (syncListeners.contains(syncListener)) {
            return this;
        }

        syncListeners.add(syncListener);
        return this;
    }

    @Override
    public LayerClient unregisterSyncListener(LayerSyncListener syncListener) {
        syncListeners.remove(syncListener);
        return this;
    }

    @Override
    public void alertOnBeforeSynchronization() {
        // Listeners hear about the start of a sync on the main thread; the sync itself runs
        // elsewhere.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (LayerSyncListener listener : syncListeners) {
                    listener.onBeforeSync(LayerClientImpl.this);
                }
            }
        });
    }

    /**
     * Called at the end of a sync run. After posting onAfterSync, it starts another sync if the
     * run sent or received anything, so runs repeat until one moves nothing: sent 3 and received 0
     * starts another, 0 and 0 stops.
     */
    @Override
    public void alertOnAfterSynchronization(final Synchronizer.Tracer tracer) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (LayerSyncListener listener : syncListeners) {
                    listener.onAfterSync(LayerClientImpl.this);
                }
            }
        });

        if (tracer.getSentCount().get() > 0 || tracer.getReceivedCount().get() > 0) {
            synchronize(true);
        }
    }

    /**
     * Shorthand for a sync with receipts on and no callback; used by the timer, sendMessage, push
     * events and connection changes.
     */
    public void synchronize(boolean isOnline) {
        synchronize(isOnline, true, null);
    }

    public void synchronize(boolean isOnline, boolean isReceipts) {
        synchronize(isOnline, isReceipts, null);
    }

    /**
     * Starts one background sync run. It returns without syncing when no user is logged in or when
     * LayerReceiver reports no network.
     */
    public void synchronize(boolean isOnline, boolean isReceipts, Synchronizer.Callback callback) {
        if (!isAuthenticated()) {
            if (callback != null) {
                new Error("Not authenticated.");
            }
            return;
        } else if (!LayerReceiver.isNetworkConnected(appContext)) {
            if (callback != null) {
                new Error("No network connection available.");
            }
            return;
        }

        // Each run gets a new ChangeableCache over the same persistence and its own transaction,
        // so sync writes are kept apart from the foreground cache.
        ChangeableCache backgroundCache = new ChangeableCache(getSyncPersistence());

        Transaction backgroundTransaction = backgroundCache.beginTransaction();

        Synchronizer.Params params = new Synchronizer.Params(
                8,
                50,
                getAuthenticatedUserId(),
                getTransport(),
                getEventPersistence(),
                backgroundCache,
                backgroundTransaction,
                this,
                callback);
        // CacheDelegate links the background cache to the foreground cache this client listens on.
        backgroundCache.setDelegate(new CacheDelegate(backgroundCache, getChangeableCache()));
        // A fresh tracer per run counts sent and received items; alertOnAfterSynchronization reads
        // it to decide whether to sync again.
        Synchronizer.Tracer tracer = new Synchronizer.Tracer();
        synchronizer.start(params, tracer, isOnline, isReceipts);
    }

    public void onEvent(LayerReceiver.ServiceEvent event) {
        // Only CONNECTION_AVAILABLE starts a sync; every other service event is ignored.
        switch (event.getType()) {
            case CONNECTION_AVAILABLE:
                synchronize(true);
                break;
            default:
                break;
        }
    }

    /*****************
     * Push
     */

    public void beginPush() {
        // Opens the push stream through an async task; alertAuthenticated calls this after login.
        BeginPushTask beginPushTask = new BeginPushTask();
        beginPushTask.execute(new BeginPushTask.BeginPushArgs(getTransport()));
    }

    public void endPush() {
        // Closes the push stream through an async task with the same transport.
        EndPushTask endPushTask = new EndPushTask();
        endPushTask.execute(new EndPushTask.EndPushArgs(getTransport()));
    }

    @Override
    public void onPushConnectionEstablished() {
    }

    @Override
    public boolean onPushConnectionDropped(Throwable whatCausedIt) {
        // Always returns false for a dropped push connection.
        return false;
    }

    @Override
    public void onPushEvent(UUID streamId, SyncEvent event) {
        // Handles one event from the push stream: it may raise a local notification, then starts a
        // sync unless the event is already stored. Events are ignored while no user is logged in.
        if (!isAuthenticated()) return;

        // A notification is raised only when bit 2 (FLAG_SUPPRESS_NOTIFICATIONS) is clear, a
        // callback is set, and the event is a message from another user; updateActivityState sets
        // that bit while the app is visible.
        if (!isFlagEnabled(2) && getLayerNotificationCallback() != null) {
            if (event.type.equals(EventType.MESSAGE) && !event.sender.equals(getAuthenticatedUserId())) {
                String message = null;

                // The reserved alert metadata wins when present. The buffer is rewound before and
                // after reading, so others reading it later start at zero; the whole backing array
                // is decoded with the platform default charset.
                if (event.metadata != null && event.metadata.containsKey(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey())) {
                    ByteBuffer buffer = event.metadata.get(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey());
                    buffer.position(0);
                    message = new String(buffer.array());
                    buffer.position(0);
                }

                // Without alert text, the first text/plain part's data is used, or "[photo]" for
                // the first image part, whichever comes first; the counter tracks the part's place
                // in the data list. Types [image/png, text/plain] give "[photo]".
                if (message == null) {
                    int messagePartIndex = 0;
                    for (String mimeType : event.mimeTypes) {
                        if (mimeType.equals("text/plain")) {
                            message = new String((byte[]) event.getData().get(messagePartIndex));
                            break;
                        }

                        if (mimeType.startsWith("image/")) {
                            message = "[photo]";
                            break;
                        }

                        messagePartIndex++;
                    }
                }

                // Null or empty text raises no notification.
                if (message != null && !message.isEmpty()) {
                    getLayerNotificationCallback().onLayerNotification(this, message);
                }
            }
        }

        event.setStreamId(streamId);
        // An event whose id and index are already stored was handled before, so no sync starts;
        // otherwise a sync fetches it.
        if (getSyncPersistence().getEventRecord(event.getId(), event.index) != null) return;
        synchronize(true);
    }

    @Override
    public void onPushError(Exception e) {
        // Push errors are only printed.
        e.printStackTrace();
    }

    @Override
    public LayerClient setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
        return this;
    }

    public void setGcmPushToken(String registrationId) {
        SetGcmPushTokenTask setGcmPushTokenTask = new SetGcmPushTokenTask(this);
        // Sends the push registration id to the server through an async task.
        setGcmPushTokenTask.execute(new SetGcmPushTokenTask.SetGcmPushTokenArgs(getTransport(), registrationId));
    }

    public void setGcmAlerter(GcmAlerter alerter) {
        gcmAlerter = alerter;
    }

    public GcmAlerter getGcmAlerter() {
        return gcmAlerter;
    }

    @Override
    public LayerClient setNotificationCallback(LayerClient.LayerNotificationCallback callback) {
        this.notificationCallback = callback;
        return this;
    }

    public LayerClient.LayerNotificationCallback getLayerNotificationCallback() {
        return this.notificationCallback;
    }

    /**********
     * General
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAppId() {
        // The app id is returned as the UUID's string form.
        return transportContext.getAppId().toString();
    }

    public Config getConfig() {
        // Asks the resolver on every call rather than returning the copy taken by the constructor.
        return this.configResolver.getConfig();
    }

    public void setConfigAlerter(ConfigAlerter alerter) {
        this.configAlerter = alerter;
    }

    public ConfigAlerter getConfigAlerter() {
        return this.configAlerter;
    }

    public UUID getLayerUserId() {
        // Has no null checks, so it needs a session with a user; callers in this class reach it
        // only after a login has succeeded.
        return authentication.getSessionState().getUser().getUuid();
    }

    /**
     * Clears the stored credentials and session on the session state; returns false when no
     * authentication or session state exists.
     */
    public boolean clearSession() {
        if (authentication == null) return false;
        if (authentication.getSessionState() == null) return false;
        authentication.getSessionState().setCredentials((Credentials) null);
        authentication.getSessionState().setSession((Authentication.Session) null);
        return true;
    }

    public SyncPersistence getSyncPersistence() {
        return syncPersistence;
    }

    public EventPersistence getEventPersistence() {
        // The same object as getSyncPersistence, seen through its EventPersistence interface.
        return syncPersistence;
    }

    public ChangeableCache getChangeableCache() {
        return changeableCache;
    }

    public Transport getTransport() {
        return transport;
    }

    /**
     * Flag sets an context that this client may be active in
     */
    public final Object mFlagLock = new Object();
    /**
     * Bit mask of the states named by the flag constants below, read and written only under
     * mFlagLock; it starts with just the foreground bit set.
     */
    public int mFlag = FLAG_APP_IN_FOREGROUND;

    /**
     * Denotes that the application is in the foreground.
     */
    public static final int FLAG_APP_IN_FOREGROUND = 0x1;

    /**
     * Denotes that notification callbacks for push events are suppressed.
     */
    public static final int FLAG_SUPPRESS_NOTIFICATIONS = 0x2;

    /**
     * Sets flags overriding default values.
     *
     * @param flag to set.
     */
    public LayerClient setFlags(int flag) {
        // ORs the given bits in; if they include the foreground bit, the sync timer is started,
        // even if that bit was already set. setFlags(3) sets both bits and starts the timer.
        synchronized (mFlagLock) {
            mFlag |= flag;
            if (isFlagPresent(1, flag)) {
                // Enabling foreground
                syncTimer.start();
            }
        }
        return this;
    }

    /**
     * Unsets flags that have been set.
     *
     * @param flag to unset.
     */
    public LayerClient unsetFlags(int flag) {
        synchronized (mFlagLock) {
            // Clears the given bits; if they include the foreground bit, the timer is stopped.
            // With mFlag 3, unsetFlags(2) leaves 1 and the timer keeps running.
            mFlag &= ~flag;
            if (isFlagPresent(1, flag)) {
                // Disabling foreground
                syncTimer.stop();
            }
        }
        return this;
    }

    /**
     * Gets the flag used to afffect syncs and notifications.
     */
    public int getFlag() {
        // Reads the mask under the lock so readers see the latest value written by setFlags or
        // unsetFlags.
        int mode;
        synchronized (mFlagLock) {
            mode = mFlag;
        }
        return mode;
    }

    public boolean isFlagEnabled(int flag) {
        return isFlagPresent(getFlag(), flag);
    }

    /**
     * Test if a flag is present in your mode
     */
    public boolean isFlagPresent(int me, int other) {
        // True when the two masks share any bit: (3, 2) is true and (1, 2) is false; a multi-bit
        // second mask passes if any one bit matches.
        boolean present = (me & other) != 0;
        return present;
    }

    /**
     * Sets the flag only when no bit of it is already on, and returns true only when it made that
     * change.
     */
    public boolean optionallySetFlag(int flag) {
        if (isFlagEnabled(flag)) {
            return false;
        } else {
            setFlags(flag);
            return true;
        }
    }

    /**
     * Clears the flag only when some bit of it is on, and returns true only when it made that
     * change.
     */
    public boolean optionallyUnsetFlag(int flag) {
        if (!isFlagEnabled(flag)) {
            return false;
        } else {
            unsetFlags(flag);
            return true;
        }
    }

    /**
     * The last lifecycle callback seen for each tracked activity; copyValues returns a cloned
     * array of the constants.
     */
    private enum ActivityState {CREATED, STARTED, RESUMED, PAUSED, STOPPED, SAVING, DESTROYED;

        public static ActivityState[] copyValues() {
            ActivityState values[] = values();
            return values.clone();
        }
    }

    /**
     * Weak keys let finished activities drop out after garbage collection, so this map never keeps
     * an activity alive.
     */
    WeakHashMap<Activity, ActivityState> activityStates = new WeakHashMap<Activity, ActivityState>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        updateActivityState(activity, ActivityState.CREATED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        updateActivityState(activity, ActivityState.STARTED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        updateActivityState(activity, ActivityState.RESUMED);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        updateActivityState(activity, ActivityState.PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        updateActivityState(activity, ActivityState.STOPPED);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        updateActivityState(activity, ActivityState.SAVING);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        updateActivityState(activity, ActivityState.DESTROYED);
    }

    /**
     * Records the activity's new state, then scans every tracked activity. Any CREATED, STARTED or
     * RESUMED activity makes the app foreground; otherwise a PAUSED one leaves the flags
     * unchanged; if all are STOPPED, SAVING or DESTROYED, the app goes to the background. A
     * STOPPED and B RESUMED gives foreground; A PAUSED alone changes nothing; A STOPPED and B
     * DESTROYED gives background.
     */
    private void updateActivityState(Activity activity, ActivityState state) {
        activityStates.put(activity, state);

        boolean shouldMakeForeground = false;
        boolean shouldMakeBackground = true;
        for (Activity captured : activityStates.keySet()) {
            // Note that sometimes the weak reference is gone.  That's okay, because that state is
            // not useful if there is no activity anymore.
            if (captured == null) continue;
            ActivityState actState = activityStates.get(captured);
            switch (actState) {
                case CREATED:
                case STARTED:
                case RESUMED:
                    shouldMakeForeground = true;
                    // Once a visible activity is found, background is ruled out for the rest of
                    // the scan, so the result does not depend on iteration order.
                    shouldMakeBackground = false;
                    break;
                case PAUSED:
                    // A paused activity neither brings the app to the foreground nor lets it go to the background.
                    shouldMakeBackground = false;
                    break;
                case DESTROYED:
                case SAVING:
                case STOPPED:
                default:
                    break;
            }
        }

        // Foreground turns on both flags, which starts the sync timer and stops push
        // notifications; background turns both off. The optional setters act only on a real
        // change, so repeat callbacks do not restart the timer.
        if (shouldMakeForeground) {
            optionallySetFlag(FLAG_APP_IN_FOREGROUND);
            optionallySetFlag(FLAG_SUPPRESS_NOTIFICATIONS);
        } else if (shouldMakeBackground) {
            optionallyUnsetFlag(FLAG_APP_IN_FOREGROUND);
            optionallyUnsetFlag(FLAG_SUPPRESS_NOTIFICATIONS);
        }
    }

    /**
     * Supplies the database file name that the constructor uses to open the sync persistence; a
     * non-null instance is required.
     */
    public interface DatabaseNameProvider {
        public String getDatabaseName();
    }
}

/*
 * Connects the public client API to authentication, transport, sync reconciliation and local
 * persistence, and relays their callbacks to registered listeners on the main thread. The
 * constructors build Authentication, Transport, SyncPersistence and a main ChangeableCache from
 * one resolved Config. Each local edit (conversation, participant, message, read state, deletion)
 * opens a ChangeableCache transaction and commits it before returning. A successful authentication
 * records the client in activeClients and may start push and a sync. Sync runs SyncRecon against a
 * separate background cache whose changes a ChangeableCacheReconciler feeds into the main cache.
 * synchronize and onPushEvent do nothing until a session with a remote user id exists.
 */
package com.calroto.sdk.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calroto.sdk.LayerAuthenticationListener;
import com.calroto.sdk.LayerChangeEvent;
import com.calroto.sdk.LayerChangeEventListener;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.LayerConnectionListener;
import com.calroto.sdk.LayerSyncListener;
import com.calroto.sdk.internal.config.DefaultConfig;
import com.calroto.sdk.internal.config.SDKConfigResolver;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableCacheReconciler;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.persistence.EventPersistence;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.persistence.TransportPersistence;
import com.calroto.sdk.internal.push.Gcm;
import com.calroto.sdk.internal.push.GcmAlerter;
import com.calroto.sdk.internal.receivers.LayerReceiver;
import com.calroto.sdk.internal.syncrecon.SyncRecon;
import com.calroto.sdk.internal.utilities.AndroidCryptoFactory;
import com.calroto.sdk.internal.utilities.DeviceUtils;
import com.calroto.sdk.internal.utilities.Reindexer;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.transport.auth.AuthPersistence;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.auth.PublicAPICallback;
import com.calroto.transport.config.Config;
import com.calroto.transport.config.ConfigResolver;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.PushCallback;
import com.calroto.transport.messaging.Transport;
import com.calroto.transport.messaging.TransportException;
import com.calroto.transport.util.UUIDUtils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * A LayerClient bound to the network.
 */
public class LayerClientImpl extends LayerClient implements PublicAPICallback, PushCallback, AuthAlerter,
        SyncAlerter, ConnectionAlerter, ChangeableCache.Listener {

    /**
     * Android context used for device info, the sync database, network checks and push
     * registration.
     */
    private final Context mContext;

    /**
     * Application id kept as a UUID; getAppId returns its string form.
     */
    private final UUID mAppId;

    /**
     * Switches and limits read later: push on authentication, sync on authentication and on send,
     * database path, and per-pass fetch limits.
     */
    private final LayerClientImplOptions mOptions;

    /**
     * Its persistence's session decides whether the client counts as authenticated;
     * getAuthenticatedUserId null-checks each level of that chain.
     */
    private Authentication mAuthentication;
    /**
     * Built in the constructor, but setTransport can replace it, and getTransport always returns
     * the current value.
     */
    private Transport mTransport;
    /**
     * Resumed by authenticate, answerAuthenticationChallenge and connect, and shut down by
     * disconnect before the transport closes.
     */
    private SyncRecon mSyncRecon;
    /**
     * The same object is returned by both getSyncPersistence and getEventPersistence.
     */
    private SyncPersistence mSyncPersistence;
    /**
     * Main cache that every public read and edit goes through; this client listens to it via
     * onChangeEvent.
     */
    private ChangeableCache mChangeableCache;
    /**
     * Read at construction, refetched by FetchConfigTask on connect, and read again by reconnect
     * and getConfig.
     */
    private ConfigResolver mConfigResolver;
    /**
     * Only stored and returned here; nothing in this class calls it.
     */
    private ConfigAlerter mConfigAlerter;

    /**
     * Bound to the main looper, so every alert method runs its listener loop on the main thread
     * whatever thread raised the alert.
     */
    private Handler mMainThreadHandler;

    /**
     * Private bus that relays cache change events to registered LayerChangeEventListener objects.
     */
    private EventBus mChangeEventBus;

    /**
     * Concurrent queues let listeners be added or removed from any thread while a main-thread loop
     * iterates, without ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<LayerConnectionListener> mLayerConnectionListeners = new ConcurrentLinkedQueue<LayerConnectionListener>();
    private ConcurrentLinkedQueue<LayerAuthenticationListener> mLayerAuthenticationListeners = new ConcurrentLinkedQueue<LayerAuthenticationListener>();
    private ConcurrentLinkedQueue<LayerSyncListener> mLayerSyncListeners = new ConcurrentLinkedQueue<LayerSyncListener>();

    /**
     * If non-null when authentication succeeds, Gcm.register is called with it.
     */
    private String mSenderId;

    /**
     * Told about a device token only after the token was posted to the transport without error.
     */
    private GcmAlerter mGcmAlerter;

    /**
     * Maps Layer user IDs to the authenticated LayerClientImpl instances.
     */
    public static ConcurrentHashMap<UUID, LayerClientImpl> activeClients = new ConcurrentHashMap<>();

    /**
     * Replaces the transport built in the constructor; later calls that read getTransport, such as
     * authenticate, connect, synchronize and beginPush, use the new one.
     */
    protected void setTransport(Transport transport) {
        mTransport = transport;
    }

    /**
     * Constructs a LayerClient using the default config URL.
     *
     * Creates a new SDKConfigResolver using
     * the default Config and the predefined config URL.
     *
     * @see SDKConfigResolver#SDKConfigResolver(Context, Config, String)
     * @see com.calroto.sdk.internal.config.DefaultConfig
     * @see #setGcmSenderId(String)
     * @param appId Your Layer Application UUID.
     * @return LayerClient
     */
    public static LayerClient defaultClient(Context context, String appId, final String senderId){
        // The resolver starts from DefaultConfig and CONFIG_URL; the constructor reads its current
        // config straight away.
        ConfigResolver resolver = new SDKConfigResolver(context, new DefaultConfig(), DefaultConfig.CONFIG_URL);

        // The app id string must parse as a UUID.
        UUID uuidAppId = UUIDUtils.fromString(appId);
        // Default options: push, sync on authentication and sync on send all enabled, database
        // file "layer.db", and at most 10 streams and 100 events per stream fetched in one sync
        // pass.
        LayerClientImplOptions options = new LayerClientImplOptions(){
            @Override
            public boolean isLayerPush() {
                return true;
            }

            @Override
            public boolean isSyncOnAuth() {
                return true;
            }

            @Override
            public boolean isSyncOnSend() {
                return true;
            }

            @Override
            public String getSyncDbPath() {
                return "layer.db";
            }

            @Override
            public int getMaxFetchedStreams() {
                return 10;
            }

            @Override
            public int getMaxFetchedEventsPerStream() {
                return 100;
            }
        };

        // Uses the four-argument constructor, so session data goes to a TransportPersistence.
        LayerClientImpl client = new LayerClientImpl(context, resolver, uuidAppId, options);

        // Stored only; it takes effect at the next successful authentication.
        client.setGcmSenderId(senderId);

        return client;
    }

    /**
     * Same as defaultClient, but the caller supplies the config resolver and options.
     */
    public static LayerClient testClient(Context context, String appId, String senderId,
            ConfigResolver resolver, LayerClientImplOptions options) {
        UUID uuidAppId = UUIDUtils.fromString(appId);
        LayerClientImpl client = new LayerClientImpl(context, resolver, uuidAppId, options);
        client.setGcmSenderId(senderId);
        return client;
    }

    /**
     * Delegates with a TransportPersistence as the AuthPersistence.
     */
    public LayerClientImpl(Context context, ConfigResolver configResolver, UUID appId, LayerClientImplOptions options)  {
        this (context, configResolver, appId, options, new TransportPersistence(context));
    }

    public LayerClientImpl(Context context, ConfigResolver configResolver, UUID appId, LayerClientImplOptions options, AuthPersistence authPersistence) {

        // Checked before anything is built, because the database path and later behaviour come
        // from these options.
        if (options == null) throw new IllegalArgumentException("Null options provided.");

       // One config snapshot feeds both Authentication and Transport; a later config reaches the
       // transport only through reconnect.
       final Config c = configResolver.getCurrentConfig();

        this.mOptions = options;
        this.mContext = context;
        mAppId = appId;

        // The handler attaches to the main looper even when the constructor runs on another
        // thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mConfigResolver = configResolver;

        // Subscriber exception logging is turned off, and the client registers itself so its
        // onEvent(NoSubscriberEvent) handler receives the bus's no-subscriber notices.
        mChangeEventBus = new EventBus();
        mChangeEventBus.configureLogSubscriberExceptions(false);
        mChangeEventBus.register(this);

        // Authentication gets the config, session persistence, this client as callback, a crypto
        // factory, and the device's user agent and id.
        mAuthentication = new Authentication(
                c,
                authPersistence,
                this,
                new AndroidCryptoFactory(),
                DeviceUtils.getUserAgent(context),
                DeviceUtils.getDeviceId(context),
                appId);
        // Transport uses the same config and Authentication, COMPACT serialization, and this
        // client as its callback.
        this.mTransport = new Transport(c, mAuthentication, DeviceUtils.getUserAgent(context), Transport.SerializationFormat.COMPACT, this);
        // Each hostname check is handed to the default HttpsURLConnection hostname verifier and
        // returns its answer.
        mTransport.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
        mSyncRecon = new SyncRecon();

        // Opens the sync database at the path given by the options.
        mSyncPersistence = new SyncPersistence(mContext, mOptions.getSyncDbPath());

        // The main cache reads and writes through the sync persistence; registering this client
        // routes its change events to onChangeEvent.
        mChangeableCache = new ChangeableCache(mSyncPersistence);
        mChangeableCache.registerEventListener(this);

        // Register the local receiver
        LayerReceiver.register(this);
    }



    // Interface methods

    @Override
    public Conversation newConversation(List<String> participants) {
        // The transaction is opened before the conversation is built so the insert and commit
        // below form one unit.
        ChangeableTransaction transaction = getChangeableCache().newTransaction();
        ConversationImpl conversation = new ConversationImpl(ChangeableUri.newTempConversationUri(), null, true);
        List<ConversationParticipantImpl> conversationParticipants = new LinkedList<>();
        // The authenticated user is always added first, then each given participant in order; for
        // ["a","b"] the list is [self, "a", "b"]. This loop does not filter duplicates, and if
        // nobody is authenticated the first entry gets a null id.
        conversationParticipants.add(new ConversationParticipantImpl(getAuthenticatedUserId()));
        for (String participant : participants) {
            conversationParticipants.add(new ConversationParticipantImpl(participant));
        }
        conversation.updateAddParticipantImpls(conversationParticipants);

        // The returned object is the same instance that was inserted and committed.
        getChangeableCache().insert(transaction, conversation);

        transaction.commit();

        return conversation;
    }

    @Override
    public List<Uri> getConversationIds() {
        // Ids are read straight from SyncPersistence rather than through the cache.
        return mSyncPersistence.getAllConversationUris();
    }

    @Override
    public Conversation getConversation(Uri id) {
        return getChangeableCache().getConversation(id);
    }

    @Override
    public List<Conversation> getConversations(List<Uri> ids) {
        // The raw List cast widens the cache's list to the public element type without copying it.
        return (List) getChangeableCache().getConversations(ids);
    }

    @Override
    public List<Conversation> getConversations() {
        return (List) getChangeableCache().getConversations();
    }

    @Override
    public List<Conversation> getConversationsWithParticipants(List<String> participants) {
        // Reads mChangeableCache directly; it is the same object getChangeableCache returns.
        return (List) mChangeableCache.getConversationsWithParticipants(participants);
    }

    @Override
    public void addParticipants(Conversation conversation, List<String> participants) {
        // The conversation must be a ConversationImpl. Each new participant gets the
        // conversation's database id and a creation time and is added one at a time; the
        // conversation is then updated once and committed.
        ChangeableTransaction transaction = getChangeableCache().newTransaction();
        for (String participant : participants) {
            ConversationParticipantImpl conversationParticipant = new ConversationParticipantImpl(participant);
            conversationParticipant.setConversationDatabaseId(((ConversationImpl) conversation).getDatabaseId());
            conversationParticipant.setCreatedAt(new Date());
            ((ConversationImpl) conversation).updateAddParticipantImpls(Arrays.asList(conversationParticipant));
        }
        getChangeableCache().update(transaction, (ConversationImpl) conversation);
        transaction.commit();
    }

    @Override
    public void removeParticipants(Conversation conversation, List<String> participants) {
        ChangeableTransaction transaction = getChangeableCache().newTransaction();

        // Participants are matched by member id; names not in the conversation are ignored, and a
        // name given twice yields two entries in toRemove.
        List<ConversationParticipantImpl> currentParticipants = ((ConversationImpl) conversation).getParticipantImpls();
        List<ConversationParticipantImpl> toRemove = new LinkedList<>();
        for (String remove : participants) {
            for (ConversationParticipantImpl participantImpl : currentParticipants) {
                if (participantImpl.getMemberId().equals(remove)) {
                    toRemove.add(participantImpl);
                }
            }
        }
        // Removal happens only after matching ends, so the matching loop never walks a list that
        // removal changes.
        for (ConversationParticipantImpl participantImpl : toRemove) {
            ((ConversationImpl) conversation).updateRemoveParticipantImpls(Arrays.asList(participantImpl));
        }
        // One update and one commit cover all removals.
        getChangeableCache().update(transaction, (ConversationImpl) conversation);

        transaction.commit();
    }

    @Override
    public void deleteConversation(Conversation conversation) {
        // An already-deleted conversation returns before any transaction is opened.
        if (conversation.isDeleted()) return;
        ChangeableTransaction transaction = getChangeableCache().newTransaction();

        // Messages not yet deleted are deleted first, all with the same deletionTime, then the
        // conversation; one commit covers all of them.
        List<MessageImpl> messages = getChangeableCache().getMessages((ConversationImpl) conversation);
        Date deletionTime = new Date();
        for (MessageImpl message : messages) {
            if (message.isDeleted()) continue;
            getChangeableCache().delete(ChangeableCache.Origin.OUTBOUND, transaction, message, deletionTime);
        }

        // OUTBOUND marks the deletion as made on this device.
        getChangeableCache().delete(ChangeableCache.Origin.OUTBOUND, transaction, (ConversationImpl) conversation, deletionTime);

        transaction.commit();

    }

    @Override
    public Message newMessage(Conversation conversation, List<MessagePart> messageParts) {
        ChangeableTransaction transaction = getChangeableCache().newTransaction();
        // Gets a temporary message URI; the sender is set to the authenticated user id below.
        MessageImpl message = new MessageImpl(ChangeableUri.newTempMessageUri(), null, true, true);
        message.setSentByUserId(getAuthenticatedUserId());
        message.setConversation(conversation);
        message.setMessageParts((List) messageParts);

        // The message is inserted and committed but not sent; sendMessage is a separate step.
        getChangeableCache().insert(transaction, message);

        transaction.commit();

        return message;
    }

    /**
     * Encodes the text as UTF-8 into a single text/plain part, so "hi" becomes a 2-byte part. Null
     * arguments throw before any transaction starts.
     */
    public Message newMessage(Conversation conversation, String messageText) {
        if (conversation == null) {
            throw new IllegalArgumentException("Conversation cannot be null");
        }
        if (messageText == null) {
            throw new IllegalArgumentException("Message text cannot be null");
        }

        byte[] bytes;
        try {
            bytes = messageText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException("UTF-8 is unsupported: " + e.getMessage());
        }

        List<MessagePart> messageParts = Arrays.asList(newMessagePart(MessagePart.MimeType.TEXT_PLAIN.getMimeType(), bytes));
        return newMessage(conversation, messageParts);
    }

    @Override
    public MessagePart newMessagePart(String MIMEType, byte[] data) {
        // The part is not tied to any message until it is passed to newMessage.
        return new MessagePartImpl(MIMEType, data);
    }

    @Override
    public void sendMessage(Message message) {
        // Only drafts may be sent; calling this a second time on the same message throws.
        if (!message.isDraft()) {
            throw new IllegalArgumentException("Message has already been sent");
        }

        ChangeableTransaction transaction = getChangeableCache().newTransaction();

        ((MessageImpl) message).updateDraft(false);
        // The sender's own entry in the recipient status map is set to READ before the update is
        // saved.
        message.getRecipientStatus().put(getAuthenticatedUserId(), Message.RecipientStatus.READ);
        getChangeableCache().update(transaction, (MessageImpl) message);

        transaction.commit();

        // With sync on send, the committed change is pushed at once; synchronize returns quietly
        // if not authenticated or offline.
        if (mOptions.isSyncOnSend()) {
            synchronize(true);
        }
    }

    public void markMessageAsRead(Message message) {
        // PENDING and SENT throw because the message is not yet delivered, READ throws because
        // there is nothing to change, and any other status falls through to the update.
        switch (message.getRecipientStatus(getAuthenticatedUserId())) {
            case PENDING:
            case SENT:
                throw new IllegalArgumentException("Message is not delivered");
            case READ:
                throw new IllegalArgumentException("Message is already read");
            default:
        }

        ChangeableTransaction transaction = mChangeableCache.newTransaction();

        ((MessageImpl) message).updateRecipientStatus(getAuthenticatedUserId(), Message.RecipientStatus.READ, null);
        // Stores the new READ status for the authenticated user and commits it.
        mChangeableCache.update(transaction, (MessageImpl) message);

        transaction.commit();
    }

    @Override
    public List<Uri> getMessageIds(Conversation conversation) {
        // Looked up in persistence by the conversation's database id.
        return mSyncPersistence.getMessageUrisForConversation(((ConversationImpl) conversation).getDatabaseId());
    }

    @Override
    public Message getMessage(Uri id) {
        return getChangeableCache().getMessage(id);
    }

    @Override
    public List<Message> getMessages(List<Uri> ids) {
        return (List) mChangeableCache.getMessages(ids);
    }

    @Override
    public List<Message> getMessages(Conversation conversation) {
        return (List) getChangeableCache().getMessages((ConversationImpl) conversation);
    }

    @Override
    public void deleteMessage(Message message) {
        // A message that was never persisted throws; an already-deleted one returns without a
        // transaction.
        if (((MessageImpl) message).isNew()) {
            throw new IllegalArgumentException("Message is not persisted");
        }
        if (message.isDeleted()) return;

        ChangeableTransaction transaction = getChangeableCache().newTransaction();

        getChangeableCache().delete(ChangeableCache.Origin.OUTBOUND, transaction, (MessageImpl) message, new Date());
        // Unless the message index equals Integer.MAX_VALUE, the conversation's messages are
        // reindexed inside the same transaction, so deletion and reindexing commit together.
        if (!message.getMessageIndex().equals(Integer.MAX_VALUE)) {
            Reindexer.reindexConversationMessages(Arrays.asList((ConversationImpl) message.getConversation()), getEventPersistence(), getChangeableCache(), transaction);
        }
        transaction.commit();
    }

    @Override
    public void onChangeEvent(LayerChangeEvent changeEvent) {
        // Reposts each main-cache change on the private bus; when no listener is subscribed,
        // EventBus instead posts a NoSubscriberEvent, which onEvent below absorbs.
        mChangeEventBus.post(changeEvent);
    }

    @Override
    public LayerClient registerEventListener(LayerChangeEventListener eventListener) {
        // The guard avoids a second register, which greenrobot's EventBus rejects with an
        // exception.
        if (!mChangeEventBus.isRegistered(eventListener)) {
            mChangeEventBus.register(eventListener);
        }
        return this;
    }

    @Override
    public LayerClient unregisterEventListener(LayerChangeEventListener eventListener) {
        // Unregistering a listener that was never registered is a no-op.
        if (mChangeEventBus.isRegistered(eventListener)) {
            mChangeEventBus.unregister(eventListener);
        }
        return this;
    }

    /**
     * Empty handler so a no-subscriber notice has a subscriber and ends here.
     */
    public void onEvent(NoSubscriberEvent noSubscriberEvent) {
    }



    //==============================================================================================
    // Authentication Related Methods
    //==============================================================================================

    /**
     * Returns the current authenticated user ID, or null if not authenticated.
     *
     * @return The current authenticated user ID, or null if not authenticated.
     */
    @Override
    public String getAuthenticatedUserId() {
        // Each missing level (authentication, persistence, session) yields null instead of
        // throwing.
        if (mAuthentication == null) return null;
        if (mAuthentication.getPersistence() == null) return null;
        if (mAuthentication.getPersistence().getSession() == null) return null;
        return mAuthentication.getPersistence().getSession().getRemoteUserId();
    }


    /**
     * Begins an async initiation of the authentication flow.
     */
    @Override
    public void authenticate() {
        // The sync engine is resumed before the AuthTask starts; the task runs asynchronously, so
        // this returns at once.
        mSyncRecon.resume();
        new AuthTask(this).execute(new AuthTask.Args(getTransport()));
    }

    private boolean isAuthenticated() {
        // Authenticated means a stored session that has a remote user id.
        return (getAuthenticatedUserId() != null);
    }

    /**
     * Clears the current session resulting in a deauthenticated state.
     */
    @Override
    public void deauthenticate() {
        // Removing every mapping whose value is this client leaves activeClients without it. The
        // session is cleared, then the schema is dropped and recreated, discarding all local data
        // before listeners are told.
        activeClients.values().removeAll(Collections.singleton(this));
        clearSession();
        // Drop and recreate database
        mSyncPersistence.dropSchema();
        mSyncPersistence.createSchema();

        alertDeauthenticated();
    }


    /**
     * Provides an identity token to answer for an Authentication Challenge.
     *
     * @param identityToken Identity token answer to the authentication challenge.
     */
     @Override
    public void answerAuthenticationChallenge(String identityToken) {
        // Like authenticate, resumes sync first, then sends the identity token through an
        // asynchronous ChallengeTask.
        mSyncRecon.resume();
        new ChallengeTask(this).execute(new ChallengeTask.Args(mAuthentication, identityToken));
    }


    /**
     * Register a LayerAuthenticationListener.
     *
     * @param listener LayerAuthenticationListener.
     * @return A reference to the LayerClient.
     */
    @Override
    public LayerClient registerAuthenticationListener(LayerAuthenticationListener listener){
        // A listener already in the queue is not added again.
        if(mLayerAuthenticationListeners.contains(listener)) return this;
        mLayerAuthenticationListeners.add(listener);
        return this;
    }

    /**
     * Unregister a LayerAuthenticationListener.
     *
     * @param listener LayerAuthenticationListener.
     * @return A reference to the LayerClient.
     */
    @Override
    public LayerClient unregisterAuthenticationListener(LayerAuthenticationListener listener){
        // Removing a listener that is not present leaves the queue unchanged.
        mLayerAuthenticationListeners.remove(listener);
        return this;
    }

    /**
     * Alert that an authentication has succeeded.
     */
    @Override
    public void alertAuthenticated(final String userId) {
        // Old mappings for this client are dropped first so only the entry under the current user
        // id remains. Push registration, the push channel and the first sync then start before
        // listeners are told. A TransportException from beginPush is printed and the rest of the
        // steps still run.
        activeClients.values().removeAll(Collections.singleton(this));
        activeClients.put(getLayerUserId(), this);

        if (mSenderId != null) {
            Gcm.register(mContext, this, getLayerUserId(), mSenderId);
        }

        if (mOptions.isLayerPush())
            try {
                beginPush();
            } catch (TransportException e) {
                e.printStackTrace();
            }

        // Default options start a sync as soon as authentication succeeds.
        if (mOptions.isSyncOnAuth()) synchronize(true);

        // Listeners receive the userId argument, not the id from getLayerUserId.
        mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : mLayerAuthenticationListeners) {
                    listener.onAuthenticated(LayerClientImpl.this, userId);
                }
            }
        });
    }

    @Override
    public void alertDeauthenticated() {
         // Posted to the main thread; deauthenticate calls this after the database is reset.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : mLayerAuthenticationListeners) {
                    listener.onDeauthenticated(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public void onChallenge(final String nonce) {
         // Listeners get the nonce and are expected to reply through
         // answerAuthenticationChallenge.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : mLayerAuthenticationListeners) {
                    listener.onAuthenticationChallenge(LayerClientImpl.this, nonce);
                }
            }
        });
    }

    @Override
    public void alertAuthenticationError(final int errorCode, final String errorMessage) {
         // Error code and message are handed unchanged to each listener on the main thread.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : mLayerAuthenticationListeners) {
                    listener.onAuthenticationError(LayerClientImpl.this, errorCode, errorMessage);
                }
            }
        });
    }

    //==============================================================================================
    // Connection Related Methods
    //    - Allow user to call connect and disconnect operations on the API
    //    - Allow user to register and unregister ConnectionEventListeners
    //    - Functions to alert the ConnectionEventListener(s) when events occur
    //==============================================================================================

    /**
     * Fetches the config and connects to the Layer service.
     */
    @Override
    public void connect() {

        // Resumes sync, then starts config fetch and connection tasks back to back; this method
        // does not wait for the fetch before starting ConnectTask.
        mSyncRecon.resume();

        new FetchConfigTask(this).execute(mConfigResolver);
        new ConnectTask(this).execute(new ConnectTask.Args(getTransport()));
    }

    /**
     * Disconnect from the Layer service.
     */
    @Override
    public void disconnect() {
        // Runs on its own thread because it blocks until all transport connections have closed.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The sync engine shuts down before the transport, so no sync pass starts on a
                    // closing transport.
                    mSyncRecon.shutdown();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mTransport.requestShutdown();

                // Wait for all open connections to close.
                if (mTransport.getConnectionCount() != null) {
                    try {
                        // Polls every 100 ms until the connection count reaches zero; an
                        // interrupted sleep is printed and polling goes on.
                        while (mTransport.getConnectionCount() > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (NullPointerException n){
                        n.printStackTrace();
                    }
                }
                // Listeners hear of the disconnect only after the wait loop ends.
                alertConnectionDisconnected();
            }
        });
        thread.start();
    }

    public void reconnect() {
        try {
            // Reconnects using whatever config the resolver currently holds; an IOException is
            // printed and ignored.
            mTransport.reconnectWithConfig(mConfigResolver.getCurrentConfig());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Register a LayerConnectionListener.
     *
     * @param listener LayerConnectionListener.
     * @return A reference to the LayerClient.
     */
    @Override
     public LayerClient registerConnectionListener(LayerConnectionListener listener){
        // A listener already in the queue is not added again.
        if (mLayerConnectionListeners.contains(listener)) return this;
        mLayerConnectionListeners.add(listener);
        return this;
    }

    /**
     * Unregister a LayerConnectionListener.
     *
     * @param listener LayerConnectionListener.
     * @return A reference to the LayerClient.
     */
    @Override
    public LayerClient unregisterConnectionListener(LayerConnectionListener listener){
        // Removing a listener that is not present leaves the queue unchanged.
        mLayerConnectionListeners.remove(listener);
        return this;
    }

    @Override
    public void alertConnectionConnected() {
         // Posted to the main thread so listeners never run on the transport's thread.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerConnectionListener listener : mLayerConnectionListeners) {
                    listener.onConnectionConnected(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public void alertConnectionDisconnected(){
         // Also reached at the end of disconnect's background thread.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerConnectionListener listener : mLayerConnectionListeners) {
                    listener.onConnectionDisconnected(LayerClientImpl.this);
                }
            }
        });

    }

    @Override
    public void alertConnectionError(final int errorCode, final String errorMessage) {
         // Error code and message are passed through unchanged.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerConnectionListener listener : mLayerConnectionListeners) {
                    listener.onConnectionError(LayerClientImpl.this, errorCode, errorMessage);
                }
            }
        });

    }

    //==============================================================================================
    // Sync Related Methods
    //    - Allow user to register and unregister SyncListeners
    //    - Functions to alert the SyncEventListener(s) when events occur
    //==============================================================================================

    /**
     * Register a LayerSyncListener.
     *
     * @param listener LayerSyncListener.
     * @return A reference to the LayerClient.
     */
     @Override
    public LayerClient registerSyncListener(LayerSyncListener listener){
        // A listener already in the queue is not added again.
        if (mLayerSyncListeners.contains(listener)) return this;
        mLayerSyncListeners.add(listener);
        return this;
    }

    @Override
    public LayerClient unregisterSyncListener(LayerSyncListener listener) {
        // Removing a listener that is not present leaves the queue unchanged.
        mLayerSyncListeners.remove(listener);
        return this;
    }

    @Override
    public void alertOnBeforeSynchronization() {
         // Listeners are notified on the main thread.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerSyncListener listener : mLayerSyncListeners) {
                    listener.onBeforeSync(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public void alertOnAfterSynchronization(SyncRecon.SyncReconResult tracer) {
         // Listeners are posted to the main thread first, then the skip check runs on the calling
         // thread.
         mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                for (LayerSyncListener listener : mLayerSyncListeners) {
                    listener.onAfterSync(LayerClientImpl.this);
                }
            }
        });


        // If tracer has skipped, do another synchronize.
        if (tracer.getSkippedEvents().get() > 0 || tracer.getSkippedStreams().get() > 0) {
            // Any skipped event or stream starts another pass: a result with 3 skipped events
            // triggers synchronize again, and a pass reporting zero for both ends the chain.
            synchronize(true);
        }
    }

    public void synchronize(boolean isOnline) {
        // Defaults to including receipts and no callback.
        synchronize(isOnline, true, null);
    }

    public void synchronize(boolean isOnline, boolean isReceipts) {
        // Same as the one-argument form but lets the caller choose receipts; no callback.
        synchronize(isOnline, isReceipts, null);
    }

    /**
     * Synchronize the user's data with the Layer service
     *
     * @param callback If not null, the callback is notified of errors and of the synchronization result.
     */
    public void synchronize(boolean isOnline, boolean isReceipts, final SyncRecon.SyncReconCallback callback) {

        // Either failed precondition stops the call before any cache is created; only a non-null
        // callback hears why.
        if (!isAuthenticated()) {
            if (callback != null) callback.onSyncReconError(new Error("Not authenticated."));
            return;
        }
        if (!LayerReceiver.isNetworkConnected(mContext)) {
            if (callback != null) callback.onSyncReconError(new Error("No network connection available."));
            return;
        }

        // Create a background ChangeableCache, start a transaction using it, and register a ChangeableCacheReconciler on it with the main ChangeableCache.
        ChangeableCache backgroundCache = new ChangeableCache(getSyncPersistence());
        // Sync writes into a fresh background cache, and the reconciler listens to it and carries
        // its changes into the main cache.
        ChangeableCacheReconciler changeableCacheReconciler = new ChangeableCacheReconciler(backgroundCache, getChangeableCache());
        backgroundCache.registerEventListener(changeableCacheReconciler);

        // The contract bundles the fetch limits, user id, transport, event persistence, background
        // cache and a new transaction on it, this client as alerter, and the callback.
        SyncRecon.SyncReconContract params = new SyncRecon.SyncReconContract(mOptions.getMaxFetchedStreams(), mOptions.getMaxFetchedEventsPerStream(),
                getAuthenticatedUserId(),
                getTransport(),
                getEventPersistence(),
                backgroundCache, backgroundCache.newTransaction(),
                this, callback);
        // A fresh result object per call records what this pass skipped.
        SyncRecon.SyncReconResult tracer = new SyncRecon.SyncReconResult();
        mSyncRecon.execute(params, tracer, isOnline, isReceipts);
    }

    public void onEvent(LayerReceiver.ServiceEvent e) {
        // Only CONNECTION_AVAILABLE triggers a sync; other event types are ignored.
        switch (e.getType()) {
            case CONNECTION_AVAILABLE:
                synchronize(true);
                break;
            default:
                break;
        }

    }

    //==============================================================================================
    // GCM & Push Methods
    //==============================================================================================
    public interface LayerClientImplOptions{
        /**
         * Supplied to the constructor; defaultClient gives a fixed set, testClient takes one from
         * the caller.
         */
        boolean isLayerPush();
        boolean isSyncOnAuth();
        boolean isSyncOnSend();
        String getSyncDbPath();
        int     getMaxFetchedStreams();
        int     getMaxFetchedEventsPerStream();

    }

    /**
     * Sets up push on the transport.
     *
     * @throws TransportException
     */
    public void beginPush() throws TransportException {
        // Called by alertAuthenticated when isLayerPush is true.
        getTransport().setupPush();
    }

    public void onPushConnectionEstablished() { }
    public boolean onPushConnectionDropped(Throwable error){
        // Always returns false when the push connection drops.
        return false;
    }

    public void onPushEvent(final UUID streamId, Event transportEvent){
        // Push events are ignored while no session exists.
        if (!isAuthenticated()) return;

        // The stream id is attached before the lookup because the stored event is found by stream
        // id and sequence number.
        transportEvent.setStreamId(streamId);

        Event storedEvent =
                getSyncPersistence().getEvent(transportEvent.getStreamId(), transportEvent.getSeq());

        // Do not do anything if we already have the event stored.
        if (storedEvent != null) {
            // An event already stored means this device has it, so no sync starts.
            return;
        }

        // Trigger a synchronization.
        synchronize(true);
    }
    public void onPushError(Exception exception){
        // Push errors are only printed.
        exception.printStackTrace();
    }

    public void setGcmPushToken(String deviceToken) {
        try {
            // The alerter is told only if posting the token succeeded; a TransportException skips
            // it silently.
            mTransport.postPushToken(deviceToken);
            if (getGcmAlerter() != null) {
                getGcmAlerter().onGcmTokenRegistered(deviceToken);
            }
        } catch (TransportException e) {
            //noop
        }
    }

    public void setGcmAlerter(GcmAlerter gcmAlerter) {
        // Only stored here; setGcmPushToken reads it back through getGcmAlerter.
        mGcmAlerter = gcmAlerter;
    }

    public GcmAlerter getGcmAlerter() {
        return mGcmAlerter;
    }

    @Override
    public String getAppId() {
        // String form of the UUID given at construction.
        return mAppId.toString();
    }

    @Override
    public LayerClient setGcmSenderId(String senderId) {
        // Takes effect at the next alertAuthenticated; returns this for chaining.
        mSenderId = senderId;
        return this;
    }


    // Getters

    public Config getConfig() {
        // Reads the resolver every time, so it reflects any config fetched since construction.
        return mConfigResolver.getCurrentConfig();
    }

    public void setConfigAlerter(ConfigAlerter configAlerter){
        mConfigAlerter = configAlerter;
    }

    public ConfigAlerter getConfigAlerter(){
        // Returns whatever setConfigAlerter stored, or null.
        return mConfigAlerter;
    }

    public UUID getLayerUserId(){
        // Unlike getAuthenticatedUserId, this has no null checks, so it needs an existing session;
        // alertAuthenticated calls it after authentication succeeds.
        return mAuthentication.getPersistence().getSession().getLayerUserId();
    }

    public boolean clearSession() {
        // Returns false when there is no persistence to clear; otherwise stores null TLS
        // credentials and a null session and returns true.
        if (mAuthentication == null || mAuthentication.getPersistence() == null) {
            return false;
        }
        mAuthentication.getPersistence().saveTLSCredentials(null);
        mAuthentication.getPersistence().saveSession(null);
        return true;
    }

    public SyncPersistence getSyncPersistence() {
        // The same object as getEventPersistence.
        return mSyncPersistence;
    }

    public EventPersistence getEventPersistence() {
        // SyncPersistence also serves as the EventPersistence.
        return mSyncPersistence;
    }

    public ChangeableCache getChangeableCache() {
        // Returns the main cache; synchronize builds its own background cache instead.
        return mChangeableCache;
    }

    public Transport getTransport() {
        // Returns the current transport, including one set by setTransport.
        return mTransport;
    }
}

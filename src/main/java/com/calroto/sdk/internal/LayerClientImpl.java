/*
 * Builds and runs a messaging client that ties together authentication, a transport connection, a
 * local SQLite store, an in-memory change cache, background sync, push and Android activity
 * lifecycle tracking. Public query and mutation methods check authentication on the caller's
 * thread. Mutations are then queued on a one-at-a-time executor that opens a
 * ChangeableTransaction, changes the models, commits and asks for a sync. Results come back
 * through the auth, connection, sync, cache and transport callbacks this class implements, and
 * every listener notification is posted to the main thread. Activity lifecycle events set bit
 * flags under stateLock that start or stop the periodic refresher, push and a push idle timer.
 */
package com.calroto.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.alerters.ConfigAlerter;
import com.calroto.sdk.internal.alerters.SyncAlerter;
import com.calroto.sdk.internal.config.DefaultConfig;
import com.calroto.sdk.internal.config.SDKConfigResolver;
import com.calroto.sdk.internal.messaging.Change;
import com.calroto.sdk.internal.messaging.ChangeEvent;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableCacheReconciler;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.KeyedValueImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.persistence.AppIdCache;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.persistence.TransportPersistence;
import com.calroto.sdk.internal.push.Gcm;
import com.calroto.sdk.internal.syncrecon.SyncRecon;
import com.calroto.sdk.internal.tasks.AckTask;
import com.calroto.sdk.internal.tasks.BeginPushTask;
import com.calroto.sdk.internal.tasks.CancelPushTask;
import com.calroto.sdk.internal.tasks.FetchConfigTask;
import com.calroto.sdk.internal.tasks.PostPushTokenTask;
import com.calroto.sdk.internal.utilities.AndroidCryptoFactory;
import com.calroto.sdk.internal.utilities.Reindexer;
import com.calroto.sdk.internal.utils.ConnectionManager;
import com.calroto.sdk.internal.utils.DeviceUtils;
import com.calroto.sdk.internal.utils.statemachine.AuthManager;
import com.calroto.sdk.internal.utils.timer.Oneshot;
import com.calroto.sdk.internal.utils.timer.Refresher;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.services.GcmIntentService;
import com.calroto.sdk.internal.receivers.LayerReceiver;
import com.calroto.transport.auth.AuthPersistence;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.client.StreamEvent;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportContext;
import com.calroto.transport.client.TransportListener;
import com.calroto.transport.config.ConfigResolver;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.thrift.sync.EventType;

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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.thrift.TBaseHelper;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

/**
 * Acts as its own lifecycle, sync, cache, auth and transport callback, so each subsystem built in
 * the constructor reports back into this one object.
 */
public class LayerClientImpl extends LayerClient implements
        Application.ActivityLifecycleCallbacks,
        SyncAlerter,
        ChangeableCache.Listener,
        AuthManager.Callback,
        TransportListener {

    /**
     * Live {@link LayerClientImpl} instances, keyed by Layer user ID.  Entries are added when a session is cached.
     */
    public static final ConcurrentHashMap<UUID, LayerClientImpl> instancesByUserId = new ConcurrentHashMap<UUID, LayerClientImpl>();

    /**
     * Supplies the database name handed to SyncPersistence.
     */
    private final LayerClientImplOptions options;
    /**
     * The application context when one is available, so a long-lived client does not pin an
     * Activity.
     */
    private final Context appContext;
    /**
     * Transport whose connection count decides isConnected and whose push state decides whether
     * push is started or stopped.
     */
    private final Transport transport;
    private final TransportContext transportContext;
    /**
     * Resolved once in the constructor and again in onConfigUpdated.
     */
    private final ConfigResolver configResolver;

    /**
     * Opened in onAuthenticated, woken on reconnect and closed in onDeauthenticated after sync has
     * gone idle.
     */
    private final SyncPersistence syncPersistence;

    /**
     * Shared cache whose listener is this client; the temporary caches built for each sync in
     * startSyncIfOnline get a ChangeableCacheReconciler as listener instead.
     */
    private final ChangeableCache changeableCache;
    /**
     * Paused on disconnect and deauthenticate and resumed on connect and authenticate; awaitIdle
     * is used before the database is closed.
     */
    private final SyncRecon syncRecon;
    /**
     * When null, both GCM registration in onAuthenticated and unregistration in deauthenticate are
     * skipped.
     */
    private final String gcmSenderId;
    /**
     * Holds the authenticated user IDs; its callback is this client.
     */
    private final AuthManager authManager;
    /**
     * Drives connect and disconnect; its callback resumes sync and notifies listeners.
     */
    private final ConnectionManager connectionManager;
    private final ConfigAlerter configAlerter;
    /**
     * Stores the layerUserId to appId and provider user ID mapping written by cacheSession and
     * removed on deauthentication.
     */
    private final AppIdCache appIdCache;
    /**
     * Set to true by startSyncIfOnline once a sync is actually issued, and read by
     * updateActivityState to decide whether a foreground activity should trigger a sync.
     */
    private final AtomicBoolean needsSync;

    /**
     * Concurrent queue, so the main-thread notification loops can iterate while another thread
     * registers or removes a listener.
     */
    private final ConcurrentLinkedQueue<LayerConnectionListener> connectionListeners =
            new ConcurrentLinkedQueue<LayerConnectionListener>();
    /**
     * Package-visible; each callback to these listeners is posted to mainHandler.
     */
    final ConcurrentLinkedQueue<LayerAuthenticationListener> authenticationListeners =
            new ConcurrentLinkedQueue<LayerAuthenticationListener>();
    /**
     * Receives before, after and error sync callbacks, each posted to the main thread.
     */
    private final ConcurrentLinkedQueue<LayerSyncListener> syncListeners =
            new ConcurrentLinkedQueue<LayerSyncListener>();

    /**
     * Main-looper handler; every listener notification in this class is posted through it, so
     * listeners run on the UI thread.
     */
    private final Handler mainHandler;

    /**
     * Carries LayerChangeEvent objects to registered LayerChangeEventListener instances.
     */
    private final EventBus publicEventBus;
    /**
     * Carries internal ChangeEvent and StreamEvent objects, which are not exposed to app
     * listeners.
     */
    private final EventBus privateEventBus;

    /**
     * Runs background tasks such as config fetches, push setup and acks
     */
    private final TaskExecutor taskExecutor = new TaskExecutor(0, 100,
            5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    // Runs local changes one at a time
    private final TaskExecutor serialExecutor = new TaskExecutor(0, 1,
            15000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    // LifeCycle management
    public final Object stateLock = new Object();
    /**
     * Bit 1. It is set while some tracked activity is created, started or resumed. Enabling it
     * connects or starts push and starts the refresher; disabling it stops the refresher and arms
     * the idle timer.
     */
    private static final int STATE_OFFLINE = 1;
    /**
     * Bit 2. It is tracked alongside STATE_OFFLINE, but enableFlag and disableFlag act only when
     * bit 1 is involved, so this bit changes no behavior of its own.
     */
    private static final int STATE_BACKGROUNDED = 2;
    /**
     * Guarded by stateLock. It starts with STATE_OFFLINE already set, so the first
     * requestFlag(STATE_OFFLINE) returns false without calling enableFlag.
     */
    public int stateFlags = STATE_OFFLINE;
    /**
     * Fires startSyncIfOnline every 30000 ms, which is 30 seconds, while running; it is started by
     * updateSession and enableFlag and stopped by disableFlag and onDeauthenticated.
     */
    private Refresher refresher;
    /**
     * Message 1 on this timer runs stopPush; disableFlag schedules it and enableFlag cancels it.
     */
    private Oneshot idleTimer;
    /**
     * Volatile, so a write from one thread is seen by reads on other threads.
     */
    private volatile boolean gcmPushReceived;

    /**
     * Weak keys let destroyed activities be collected without explicit removal; it is filled and
     * scanned by updateActivityState.
     */
    WeakHashMap<Activity, ActivityState> activityStates = new WeakHashMap<Activity, ActivityState>();

    /**
     * Validates the builder, then builds the components in dependency order: config, auth,
     * transport, auth and connection managers, sync, persistence, cache and timers, followed by
     * the initial config fetch. Any missing required input throws IllegalArgumentException before
     * anything is registered.
     */
    protected LayerClientImpl(Builder builder) {

        if (builder.context == null) {
            throw new IllegalArgumentException("Null Android context.");
        }
        if (builder.transportContext == null) {
            throw new IllegalArgumentException("Null transport context.");
        }
        if (builder.configResolver == null) {
            throw new IllegalArgumentException("Null config resolver.");
        }
        if (builder.options == null) {
            throw new IllegalArgumentException("Null options.");
        }
        // The transport context must carry both an app ID and a device ID; they are checked here,
        // before any callbacks are registered.
        if (builder.transportContext.getAppId() == null) {
            throw new IllegalArgumentException("Null App ID provided.");
        }
        if (builder.transportContext.getDeviceId() == null) {
            throw new IllegalArgumentException("Null Device ID provided.");
        }

        // Config is resolved synchronously once, and the same instance is passed to both
        // Authentication and Transport.
        ServiceConfig config = builder.configResolver.resolve();

        // Sort out references to Application and start listening to Activity lifecycle events
        this.options = builder.options;
        this.gcmSenderId = builder.gcmSenderId;

        // Falls back to the given context only when getApplicationContext returns null.
        this.appContext =
                (builder.context.getApplicationContext() != null) ? builder.context.getApplicationContext() : builder.context;
        // Lifecycle tracking needs an Application; with a context that is neither an Application
        // nor an Activity, no lifecycle callbacks arrive and the state flags keep their initial
        // value.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        } else if (appContext instanceof Activity) {
            ((Activity) appContext).getApplication().registerActivityLifecycleCallbacks(this);
        }


        this.appIdCache = new AppIdCache(this.appContext);
        // Starts false, so the first active activity in updateActivityState triggers a sync.
        this.needsSync = new AtomicBoolean(false);

        this.transportContext = builder.transportContext;

        // Bound to the main looper whatever thread constructs the client.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.configResolver = builder.configResolver;

        // Initialize and configure the event buses
        publicEventBus = EventBus.builder().logNoSubscriberMessages(false).build();
        // Registering the client on both buses makes its onEvent methods subscribers of each.
        publicEventBus.register(this);

        privateEventBus = EventBus.builder().logNoSubscriberMessages(false).build();
        privateEventBus.register(this);

        AndroidCryptoFactory cryptoFactory = new AndroidCryptoFactory();
        // Authentication and Transport share the same transport context and resolved config; the
        // builder's persistence stores the auth state.
        Authentication auth = new Authentication(builder.transportContext, config, builder.persistence, cryptoFactory);
        // Passing this as the TransportListener routes stream events into onStreamEvent and
        // failures into onTransportException.
        this.transport = new Transport(builder.transportContext, config, auth, 2, 500,
                this);

        // The verifier delegates each check to the platform default HTTPS hostname verifier.
        this.transport.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        // The auth manager reports through onAuthenticated, onDeauthenticated, onChallenge,
        // onError, onSessionExpired and shouldAuthenticate.
        this.authManager = new AuthManager(transport, auth);
        this.authManager.setCallback(this);

        // The callback reads syncRecon and syncPersistence through the enclosing instance when it
        // runs; those fields are assigned further down, so it relies on no connection event
        // arriving before the constructor finishes.
        connectionManager = new ConnectionManager(transport, new ConnectionManager.Callback() {
            @Override
            public boolean isNetworkConnected() {
                // Network reachability is taken from LayerReceiver rather than from the transport.
                return LayerReceiver.isNetworkConnected(appContext);
            }

            @Override
            public void onConnected() {
                // A pending auth step is retried first, because shouldAuthenticate returns true
                // only while connected.
                authManager.retryPendingStep();

                // Sync, the database and session refresh are resumed only for an authenticated
                // user; updateSession then starts push and the refresher because the connection is
                // now up.
                if (isAuthenticated()) {
                    syncRecon.resume();
                    syncPersistence.wake();
                    updateSession(getAppId(), getLayerUserId(), getAuthenticatedUserId());
                }
                // Called even when not authenticated; startSyncIfOnline then returns at its first
                // check.
                startSyncIfOnline(true);
                notifyConnected();
            }

            @Override
            public void onDisconnected() {
                // Sync is paused before listeners hear about the disconnect.
                syncRecon.pause();
                notifyDisconnected();
            }

            @Override
            public void onError(LayerException cause) {
                notifyConnectionError(cause);
            }
        });

        syncRecon = new SyncRecon();

        // The store uses the database name from the options; opening happens later in
        // onAuthenticated.
        this.syncPersistence = new SyncPersistence(appContext, options.getDatabaseName(), true);

        changeableCache = new ChangeableCache(syncPersistence);
        // Commits on this cache reach onChangeEvent, which fans them out to both event buses.
        changeableCache.setListener(this);

        // 30000 ms gives one sync attempt every 30 seconds while the refresher runs.
        this.refresher = new Refresher(30000L, new Runnable() {
            @Override
            public void run() {
                startSyncIfOnline(true);
            }
        });

        // Fired by message 1, which disableFlag schedules 15 seconds after the app stops being
        // active.
        this.idleTimer = new Oneshot(new Runnable() {
            @Override
            public void run() {
                stopPush();
            }
        });

        // Update cache with appId->layerUserId->providerUserId mapping
        if (isAuthenticated()) {
            // When auth state already exists at construction, the session is cached now so that
            // instancesByUserId and the appIdCache resolve this user before any new
            // authentication.
            UUID appId = builder.transportContext.getAppId();
            cacheSession(appId, authManager.getLayerUserId(), getAuthenticatedUserId());
        }

        // Config
        this.configAlerter = null;
        // Both outcomes of the config fetch are ignored; a failed fetch leaves the config resolved
        // above in place.
        SimpleTask.CompleteCallback callback = new SimpleTask.CompleteCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(Throwable cause) {

            }
        };

        // Fetch config
        FetchConfigTask.Args fetchArgs = new FetchConfigTask.Args(configResolver, configAlerter, this);
        // The fetch runs on taskExecutor, so the constructor returns without waiting for it.
        FetchConfigTask fetchTask = new FetchConfigTask(callback, fetchArgs);
        this.taskExecutor.execute(fetchTask);

        // The final construction step hands this client to LayerReceiver.
        LayerReceiver.enqueueListener(this);
    }

    /**
     * Every local mutation is queued here, so their transactions commit in submission order, one
     * at a time, off the caller's thread.
     */
    private void runSerially(Runnable task) {
        serialExecutor.execute(task);
    }


    @Override
    public boolean shouldAuthenticate() {
        // Auth steps are attempted only while a transport connection is open; otherwise
        // onConnected later calls retryPendingStep.
        return isConnected();
    }

    @Override
    public void onSessionExpired() {
        // Reconnecting lets onConnected retry the pending auth step.
        connect();
    }

    @Override
    public void onChallenge(final String nonce) {
        // The nonce is delivered on the main thread; the app answers through
        // answerAuthenticationChallenge.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener l : authenticationListeners) {
                    l.onAuthenticationChallenge(LayerClientImpl.this, nonce);
                }
            }
        });
    }

    /**
     * Cache the `appId <-> layerUserId <-> providerUserId` mapping
     */
    private void cacheSession(UUID appId, UUID layerUserId, String providerUserId) {
        // If we don't have enough info to cache a session yet, silently skip out
        if (appId == null || layerUserId == null || providerUserId == null) return;
        // A later client for the same user replaces any earlier entry for that user.
        instancesByUserId.put(layerUserId, this);
        // All three IDs are non-null here because of the guard above.
        appIdCache.put(layerUserId, appId, providerUserId);
    }

    /**
     * Update the `appId <-> layerUserId <-> providerUserId` mapping and, when connected, start push and refreshing
     */
    public final void updateSession(UUID appId, UUID layerUserId, String providerUserId) {
        // Called from onAuthenticated and on each reconnect; it caches the session first and then
        // starts push only when a connection exists.
        cacheSession(appId, layerUserId, providerUserId);

        // When not connected, push and refresh wait until onConnected calls this method again.
        if (isConnected()) {
            startPush();
            // Guards against a refresher that has not been created yet.
            if (refresher != null) refresher.start();
        }
    }

    @Override
    public final void onAuthenticated(final String providerUserId, UUID layerUserId, AuthManager.AuthType type) {
        // The database is opened before sync resumes, so the first sync below has storage to write
        // to.
        syncPersistence.open();
        syncRecon.resume();
        updateSession(getAppId(), layerUserId, providerUserId);

        // If no connection exists yet, this starts one instead, and onConnected syncs afterward.
        startSyncIfOnline(true);

        // Register for GCM push when a sender ID was given
        if (gcmSenderId != null) {
            // GCM registration is tied to the Layer user ID just authenticated.
            Gcm.register(appContext, this, layerUserId, gcmSenderId);
        }

        // Listeners hear onAuthenticated only for the NEW type; any other type still opens storage
        // and syncs but sends no notification.
        switch (type) {
            case NEW:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (LayerAuthenticationListener l : authenticationListeners) {
                            l.onAuthenticated(LayerClientImpl.this, providerUserId);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Clear the session and stop push
     */
    @Override
    public final void onDeauthenticated(UUID layerUserId) {
        // Waits for a running sync to finish before the database is closed under it; an
        // interruption is printed and closing goes ahead anyway.
        try {
            syncRecon.awaitIdle();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        syncPersistence.close();

        // Discard the `appId <-> layerUserId <-> providerUserId` mapping
        appIdCache.remove(layerUserId);
        // The two-argument remove drops the entry only while it still maps to this client, so a
        // newer client for the same user keeps its entry.
        if (layerUserId != null) instancesByUserId.remove(layerUserId, this);
        // Cached models of the old user are discarded so that later queries do not return them.
        changeableCache.clear();
        stopPush();
        if (refresher != null) {
            // Periodic syncs stop; startSyncIfOnline would return early anyway once no user is
            // authenticated.
            refresher.stop();
        }

        // Notify listeners
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener l : authenticationListeners) {
                    l.onDeauthenticated(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public final void onError(final LayerException ex) {
        // Auth failures reach the listeners on the main thread and are not thrown to the caller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener l : authenticationListeners) {
                    l.onAuthenticationError(LayerClientImpl.this, ex);
                }
            }
        });
    }

    // Conversation query methods

    @Override
    public List<Uri> getConversationIds() {
        // Every query and mutation method starts with this check and throws synchronously on the
        // caller's thread.
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get conversation IDs when no user is authenticated.");
        }
        // IDs come straight from persistence; the objects for them are read through the cache.
        return syncPersistence.getAllConversationUris();
    }

    @Override
    public Conversation getConversation(Uri conversationId) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get conversation when no user is authenticated.");
        }
        // Read through the shared cache so callers get the same in-memory instances that
        // transactions update.
        return changeableCache.getConversation(conversationId);
    }

    @Override
    public List<Conversation> getConversations(List<Uri> conversationIds) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get conversations when no user is authenticated.");
        }
        // Going through raw List lets the cache's list of implementation objects be returned as
        // List<Conversation>; the cast copies nothing.
        return (List<Conversation>) (List) changeableCache.getConversationsByIds((Iterable) conversationIds);
    }

    @Override
    public List<Conversation> getConversations() {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get conversations when no user is authenticated.");
        }
        return (List<Conversation>) (List) changeableCache.getAllConversations();
    }

    @Override
    public List<Conversation> getConversationsWithParticipants(List<String> participants) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED,
                    "Cannot get conversations when no user is authenticated.");
        }

        // force the participant list to contain the currently authed user
        if (!participants.contains(getAuthenticatedUserId())) {
            // The caller's list is copied before the current user is added, so an unmodifiable or
            // shared input list is left untouched. Example: ["bob"] with authenticated user
            // "alice" queries ["bob", "alice"].
            participants = new LinkedList<String>(participants);
            participants.add(getAuthenticatedUserId());
        }

        return (List<Conversation>) (List) changeableCache.getConversationsWithParticipants(participants);
    }

    // Conversation update methods

    @Override
    public void addParticipants(final Conversation conversation, final List<String> participants) {
        // Checked now so the caller gets the error, and again inside the task because
        // deauthentication may happen before the task runs.
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED,
                    "Cannot add participants when no user is authenticated.");
        }

        runSerially(new Runnable() {
            @Override
            public void run() {
                // A task queued before deauthentication does nothing once it runs after it.
                if (!isAuthenticated()) return;

                // Each new participant gets the conversation's database ID and a creation time of
                // now.
                List<ConversationParticipantImpl> participantsList = new LinkedList<ConversationParticipantImpl>();
                for (String participant : participants) {
                    ConversationParticipantImpl p = new ConversationParticipantImpl(participant);
                    p.setConversationDatabaseId(((ConversationImpl) conversation).getDatabaseId());
                    p.setCreatedAt(new Date());
                    participantsList.add(p);
                }

                // new conversations are only changed in memory
                if (((ConversationImpl) conversation).isNew()) {
                    ((ConversationImpl) conversation).updateAddParticipantImpls(participantsList);
                } else {
                    // Only persisted conversations use a transaction and trigger a sync; a new
                    // conversation is written out later when sendMessage inserts it.
                    ChangeableTransaction t = getChangeableCache().newTransaction();
                    ((ConversationImpl) conversation).updateAddParticipantImpls(participantsList);
                    getChangeableCache().update(t, (ConversationImpl) conversation);
                    t.commit();

                    // Starts a sync to push the change out, or connects first when offline.
                    startSyncIfOnline(true);
                }
            }
        });
    }

    @Override
    public void removeParticipants(final Conversation conversation, final List<String> participants) {
        // Same two-stage auth check as addParticipants.
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED,
                    "Cannot remove participants when no user is authenticated.");
        }

        runSerially(new Runnable() {
            @Override
            public void run() {
                if (!isAuthenticated()) return;

                List<ConversationParticipantImpl> p;

                // move the participants into a Map for fast lookup
                p = ((ConversationImpl) conversation).getParticipantImpls();
                // Indexed by member ID so that each requested removal is a map lookup; duplicate
                // member IDs keep the last participant seen.
                Map<String, ConversationParticipantImpl> participantsMap = new HashMap<String, ConversationParticipantImpl>();

                for (ConversationParticipantImpl cp : p) {
                    participantsMap.put(cp.getMemberId(), cp);
                }

                // find participants to remove
                List<ConversationParticipantImpl> participantsList = new LinkedList<ConversationParticipantImpl>();
                for (String participant : participants) {
                    // IDs that are not current participants are skipped without error.
                    ConversationParticipantImpl cp = participantsMap.get(participant);
                    if (cp != null) {
                        // The deletion time is written to persistence for each matched participant
                        // before the conversation itself is updated, and this also happens for new
                        // conversations.
                        cp.setDeletedAt(new Date());
                        getSyncPersistence().updateParticipant(cp);
                        participantsList.add(cp);
                    }
                }

                // new conversations are only changed in memory
                if (((ConversationImpl) conversation).isNew()) {
                    ((ConversationImpl) conversation).updateRemoveParticipantImpls(participantsList);
                } else {
                    // Persisted conversations get the in-memory update inside a transaction and
                    // then a sync.
                    ChangeableTransaction t = getChangeableCache().newTransaction();
                    ((ConversationImpl) conversation).updateRemoveParticipantImpls(participantsList);
                    getChangeableCache().update(t, (ConversationImpl) conversation);
                    t.commit();

                    startSyncIfOnline(true);
                }
            }
        });
    }

    // Conversation delete methods

    @Override
    public void deleteConversation(Conversation conversation) {
        // With no mode given, deletion applies to all participants.
        deleteConversation(conversation, DeletionMode.ALL_PARTICIPANTS);
    }

    @Override
    public void deleteConversation(final Conversation conversation, final DeletionMode deletionMode) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot delete conversation when no user is authenticated.");
        }
        // New or already-deleted conversations are rejected on the caller's thread; the task below
        // rechecks isDeleted and returns silently, because an earlier queued delete may have run
        // first.
        if (((ConversationImpl) conversation).isNew()) {
            throw new IllegalArgumentException("Cannot delete a new conversation.");
        }
        if (conversation.isDeleted()) {
            throw new IllegalArgumentException("Cannot delete an already-deleted conversation.");
        }

        runSerially(new Runnable() {
            @Override
            public void run() {
                if (!isAuthenticated()) return;
                if (conversation.isDeleted()) return;

                // Message and conversation deletions share one transaction, so listeners see them
                // in a single change event.
                ChangeableTransaction t = getChangeableCache().newTransaction();
                switch (deletionMode) {
                    // LOCAL bypasses ChangeableCache.delete: it stamps deletedAt, deletes the
                    // database rows directly and registers each object with the transaction.
                    case LOCAL:
                        List<MessageImpl> messages = getChangeableCache().getMessages((ConversationImpl) conversation);
                        // One timestamp is shared by the conversation and all of its messages.
                        Date date = new Date();
                        for (MessageImpl message : messages) {
                            if (message.isDeleted()) continue;

                            t.addChangeable(message);
                            message.setDeletedAt(date);
                            Long dbId = message.getDatabaseId();
                            // A row is deleted only when the message has a database ID.
                            if (dbId != null) getSyncPersistence().deleteMessage(dbId);
                        }

                        t.addChangeable((ConversationImpl) conversation);
                        ((ConversationImpl) conversation).setDeletedAt(date);
                        Long dbId = ((ConversationImpl) conversation).getDatabaseId();
                        if (dbId != null) getSyncPersistence().deleteConversation(dbId);
                        break;
                    // ALL_PARTICIPANTS deletes through the cache with Origin.OUTBOUND, messages
                    // first and then the conversation, all with the same timestamp.
                    case ALL_PARTICIPANTS:
                        List<MessageImpl> messages2 = getChangeableCache().getMessages((ConversationImpl) conversation);
                        Date date2 = new Date();
                        for (MessageImpl message : messages2) {
                            if (message.isDeleted()) continue;

                            getChangeableCache().delete(ChangeableCache.Origin.OUTBOUND, t, message, date2);
                        }

                        getChangeableCache().delete(ChangeableCache.Origin.OUTBOUND, t, (ConversationImpl) conversation, date2);
                        break;
                    default:
                        break;
                }
                // Commit happens before the sync, so the sync sees the deletions.
                t.commit();

                startSyncIfOnline(true);
            }
        });
    }

    // Message methods

    @Override
    public void sendMessage(Message message) {
        // Every check runs synchronously before anything is queued, so bad input fails on the
        // caller's thread and nothing is written.
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot send message when no user is authenticated.");
        }

        // validate message
        {
            Message m = message;
            // The later casts to MessageImpl rely on this check.
            if (!(m instanceof MessageImpl)) {
                throw new IllegalArgumentException("Invalid message type");
            }
            if (m.getMessageParts() == null) {
                throw new IllegalArgumentException("Null message parts");
            }
            if (m.getMessageParts().isEmpty()) {
                throw new IllegalArgumentException("No message parts");
            }

            // Sums the byte length of every part's data; the limit is inclusive. Example: parts of
            // 40000 and 30000 bytes total 70000 and are rejected, while a total of exactly 65536
            // passes.
            long size = 0;
            for (MessagePart messagePart : m.getMessageParts()) {
                if (messagePart == null) {
                    throw new IllegalArgumentException("Null message part");
                }
                if (messagePart.getData() == null) {
                    throw new IllegalArgumentException("Null message part data");
                }
                size += messagePart.getData().length;
            }
            if (size > 65536) {
                throw new IllegalArgumentException("Content size is greater than 64kb");
            }

            // Only the two reserved push keys are accepted; any other metadata key fails the send.
            Set<KeyedValueImpl> values = ((MessageImpl) m).getMetadata();
            if (values != null && !values.isEmpty()) {
                for (KeyedValueImpl value : values) {
                    if (value.getKey().equals(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.toString())) {
                        // Push notification keys are allowed
                    } else if (value.getKey().equals(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.toString())) {
                        // Push notification keys are allowed
                    } else {
                        throw new IllegalArgumentException(
                                "Arbitrary metadata keys not implemented: " + value.getKey());
                    }
                }
            }

            // A message can be sent only while it is new; resending is rejected here.
            if (!((MessageImpl) m).isNew()) {
                throw new IllegalArgumentException("Cannot send an already-sent Message.");
            }

            // Validate conversations
            {
                // The participant checks below apply only to a conversation that is still new;
                // existing conversations are not rechecked.
                Conversation conversation = m.getConversation();

                if (!(conversation instanceof ConversationImpl)) {
                    throw new IllegalArgumentException("Invalid message type");
                }
                if (((ConversationImpl) conversation).isNew()) {
                    List<String> participants = conversation.getParticipants();
                    if (participants == null) {
                        throw new IllegalArgumentException("Null participants");
                    }
                    // The count includes the sender even when absent from the list. Example: 24
                    // other users without the sender gives 25 and passes; 25 others without the
                    // sender gives 26 and is rejected.
                    int count = participants.contains(getAuthenticatedUserId()) ? participants.size() : participants.size() + 1;
                    if (count == 0) {
                        throw new IllegalArgumentException("No participants");
                    }
                    if (count > 25) {
                        throw new IllegalArgumentException("Participant count of "
                                + count + " is more than 25");
                    }
                    // A null entry fails the send before any conversation is created.
                    for (String participant : participants) {
                        if (participant == null) {
                            throw new IllegalArgumentException("Null participant");
                        }
                    }
                }
            }
        }

        // The send time is taken at call time, so it reflects when sendMessage was called rather
        // than when the queued task runs.
        final MessageImpl messageImpl = (MessageImpl) message;
        final Date sentAt = new Date();
        runSerially(new Runnable() {
            @Override
            public void run() {
                // The isNew recheck stops a second queued send of the same message from inserting
                // it twice.
                if (!isAuthenticated()) return;
                if (!messageImpl.isNew()) return;
                final ChangeableTransaction t = getChangeableCache().newTransaction();

                // handle new conversations
                ConversationImpl c = (ConversationImpl) messageImpl.getConversation();
                // A new conversation gets a fresh URI and the sender as participant, and is
                // inserted before the index lookup below, which reads its database ID.
                if (c.isNew()) {
                    c.setId(ChangeableUri.newConversationUri());
                    c.updateAddParticipantImpls(Arrays.asList(new ConversationParticipantImpl(getAuthenticatedUserId())));

                    getChangeableCache().insert(t, c);
                }

                // The new message goes after the highest stored index; example: a stored maximum
                // of 7 gives the message index 8.
                Integer latestIndex = getSyncPersistence().getMaxMessageIndex(((ConversationImpl) messageImpl.getConversation()).getDatabaseId());

                // handle new messages
                messageImpl.setId(ChangeableUri.newMessageUri());
                messageImpl.setSentByUserId(getAuthenticatedUserId());
                messageImpl.setSentAt(sentAt);
                messageImpl.setReceivedAt(sentAt);
                // The sender's own status starts as READ, so markMessageAsRead rejects the
                // sender's own message.
                messageImpl.updateRecipientStatus(getAuthenticatedUserId(), Message.RecipientStatus.READ, null);
                messageImpl.setMessageIndex(latestIndex + 1);
                getChangeableCache().insert(t, messageImpl);

                // The conversation's last-message update shares the message insert's transaction,
                // so both appear in one commit.
                c.setLastMessage(messageImpl);
                getChangeableCache().update(t, c);

                t.commit();

                // After commit, a sync delivers the message, or a connection is started when
                // offline.
                startSyncIfOnline(true);
            }
        });
    }

    /**
     * Status checks run on the caller's thread; the task repeats the deleted and READ checks
     * because the message may change before it runs.
     */
    @Override
    public void markMessageAsRead(final Message message) {
        // Sanity check
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot mark message read when no user is authenticated.");
        }
        if (((MessageImpl) message).isNew()) {
            throw new IllegalArgumentException("Cannot mark a new message read");
        }
        if (message.isDeleted()) {
            throw new IllegalArgumentException("Cannot mark a deleted message read");
        }
        // The sender's own messages are rejected, since sendMessage already marks them READ for
        // the sender.
        if (message.getSentByUserId().equals(getAuthenticatedUserId())) {
            throw new IllegalArgumentException("Cannot mark your own message read");
        }

        // If the message has already been marked read, return early
        Message.RecipientStatus recipientStatus = message.getRecipientStatus(getAuthenticatedUserId());
        // When no status is recorded for the current user, the call returns silently.
        if (recipientStatus == null) return;
        // PENDING or SENT throws, READ returns, and any other status goes on to be marked.
        if (recipientStatus.equals(Message.RecipientStatus.PENDING) || recipientStatus.equals(Message.RecipientStatus.SENT)) {
            throw new IllegalArgumentException("Cannot mark a Message read if it hasn't been delivered.");
        }
        if (recipientStatus.equals(Message.RecipientStatus.READ)) return;

        // Update it locally and schedule a sync
        runSerially(new Runnable() {
            @Override
            public void run() {
                if (!isAuthenticated()) return;
                if (message.isDeleted()) return;
                Message.RecipientStatus recipientStatus = message.getRecipientStatus(getAuthenticatedUserId());
                if (recipientStatus == Message.RecipientStatus.READ) return;

                // The status change is committed through the cache so that listeners get a change
                // event and the sync picks it up.
                ChangeableTransaction t = getChangeableCache().newTransaction();
                ((MessageImpl) message).updateRecipientStatus(getAuthenticatedUserId(), Message.RecipientStatus.READ, null);
                getChangeableCache().update(t, (MessageImpl) message);

                t.commit();

                startSyncIfOnline(true);
            }
        });
    }

    @Override
    public List<Uri> getMessageIds(Conversation conversation) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get message IDs when no user is authenticated.");
        }

        // A new conversation has no stored messages, so an empty list is returned without touching
        // persistence.
        if (((ConversationImpl) conversation).isNew()) {
            return new LinkedList<Uri>();
        }
        return syncPersistence.getMessageUrisForConversation(((ConversationImpl) conversation).getDatabaseId());
    }

    @Override
    public Message getMessage(Uri messageUri) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get message when no user is authenticated.");
        }
        // Read through the shared cache, like getConversation.
        return changeableCache.getMessage(messageUri);
    }

    @Override
    public List<Message> getMessages(List<Uri> messageUris) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get messages when no user is authenticated.");
        }
        // Only the result is cast through raw List; the URI list is passed on as given.
        return (List<Message>) (List) changeableCache.getMessagesByIds(messageUris);
    }

    @Override
    public List<Message> getMessages(Conversation conversation) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get messages when no user is authenticated.");
        }

        // New conversations return an empty list instead of querying the cache.
        if (((ConversationImpl) conversation).isNew()) {
            return new LinkedList<Message>();
        }
        return (List<Message>) (List) changeableCache.getMessages((ConversationImpl) conversation);
    }

    // Message delete methods

    @Override
    public void deleteMessage(Message message) {
        // With no mode given, deletion applies to all participants.
        deleteMessage(message, DeletionMode.ALL_PARTICIPANTS);
    }

    @Override
    public void deleteMessage(final Message message, final DeletionMode deletionMode) {
        if (!isAuthenticated()) {
            throw new LayerException(LayerException.Type.NOT_AUTHENTICATED, "Cannot get messages when no user is authenticated.");
        }
        // Never-sent messages throw, while already-deleted ones return silently, unlike
        // deleteConversation, which throws for both.
        if (((MessageImpl) message).isNew()) {
            throw new IllegalArgumentException("Cannot delete a message if if was never sent.");
        }
        if (message.isDeleted()) return;

        runSerially(new Runnable() {
            @Override
            public void run() {
                if (!isAuthenticated()) return;
                if (message.isDeleted()) return;

                // The deletion and any index changes from reindexing share this one transaction.
                ChangeableTransaction t = getChangeableCache().newTransaction();
                switch (deletionMode) {
                    case LOCAL:
                        // LOCAL removes the stored row directly and stamps deletedAt, without
                        // going through ChangeableCache.delete.
                        Long dbId = ((MessageImpl) message).getDatabaseId();
                        if (dbId != null) getSyncPersistence().deleteMessage(dbId);
                        t.addChangeable((MessageImpl) message);
                        ((MessageImpl) message).setDeletedAt(new Date());
                        break;
                    case ALL_PARTICIPANTS:
                        // ALL_PARTICIPANTS goes through the cache with Origin.OUTBOUND.
                        getChangeableCache().delete(ChangeableCache.Origin.OUTBOUND, t, (MessageImpl) message, new Date());
                        break;
                    default:
                        break;
                }

                // reindex
                if (!message.getIndex().equals(Integer.MAX_VALUE)) {
                    // Messages whose index equals Integer.MAX_VALUE skip reindexing.
                    SQLiteDatabase db = null;
                    try {
                        // The persistence transaction is marked successful only after reindexing
                        // returns; the finally block ends it whether or not reindexing threw.
                        db = getSyncPersistence().beginTransaction();
                        // Reindexing gets the same ChangeableTransaction, so index changes commit
                        // together with the deletion.
                        Reindexer.reindexConversationMessages(
                                Arrays.asList((ConversationImpl) message.getConversation()),
                                getSyncPersistence(),
                                getChangeableCache(),
                                t);
                        db.setTransactionSuccessful();
                    } finally {
                        if (db != null) getSyncPersistence().endTransaction(db);
                    }
                }

                // commit
                t.commit();

                // The sync runs after commit, so it sees both the deletion and the new indices.
                startSyncIfOnline(true);
            }
        });
    }

    /**
     * Makes the message's metadata match the given map: keys already present get their value
     * replaced in place, new keys are added, and keys missing from the map are removed. Example:
     * existing {a, b} and input {b:"x", c:"y"} updates b, adds c and removes a. This works on the
     * message object directly, with no auth check, queueing or transaction.
     */
    @Override
    public void setMetadata(Message message, Map<String, String> metadata) {
        // Existing entries are indexed by key so that the loop can reuse them.
        Map<String, KeyedValueImpl> existingValues = new HashMap<String, KeyedValueImpl>();
        if (((MessageImpl) message).getMetadata() != null) {
            for (KeyedValueImpl value : ((MessageImpl) message).getMetadata()) {
                existingValues.put(value.getKey(), value);
            }
        }

        // Despite the name, this holds every existing key the input map updates, reserved or not.
        List<String> existingReservedKeysToDelete = new LinkedList<String>();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            try {
                // The existing KeyedValueImpl is kept and only its bytes change, so the same
                // instance stays in the message's set.
                if (existingValues.containsKey(entry.getKey())) {
                    // Judicious reuse of existing KeyedValue instances
                    existingValues.get(entry.getKey())
                            .setValue(entry.getValue().getBytes("UTF-8"));
                    existingReservedKeysToDelete.add(entry.getKey());
                    continue;
                }

                // New entries are MESSAGE objects; their key type depends on whether the key is
                // reserved.
                KeyedValueImpl kv = new KeyedValueImpl();
                kv.setObjectType(KeyedValueImpl.ObjectType.MESSAGE);
                // The two push notification keys are TRANSIENT, and every other key is SYNCABLE.
                if (entry.getKey().equals(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.toString())) {
                    kv.setKeyType(KeyedValueImpl.KeyType.TRANSIENT);
                } else if (entry.getKey().equals(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.toString())) {
                    kv.setKeyType(KeyedValueImpl.KeyType.TRANSIENT);
                } else {
                    kv.setKeyType(KeyedValueImpl.KeyType.SYNCABLE);
                }
                kv.setKey(entry.getKey());
                // Values are stored as UTF-8 bytes.
                kv.setValue(entry.getValue().getBytes("UTF-8"));
                ((MessageImpl) message).addMetadata(kv);
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                e.printStackTrace();
            }
        }

        // Keys that were updated above are removed from the existing values
        for (String reusedKey : existingReservedKeysToDelete) {
            // After this loop, existingValues holds only the keys absent from the input map.
            existingValues.remove(reusedKey);
        }

        // Drop the remaining keys from the message's metadata
        if (((MessageImpl) message).getMetadata() != null) {
            // Entries added above are not in existingValues, so only keys missing from the input
            // are removed.
            for (KeyedValueImpl defunctValue : existingValues.values()) {
                ((MessageImpl) message).getMetadata().remove(defunctValue);
            }
        }
    }

    @Override
    public final void onChangeEvent(ChangeEvent changeEvent) {
        // Internal subscribers get the raw event before app listeners get the public version.
        privateEventBus.post(changeEvent);

        // Bridge from private to public eventbus
        List<LayerChange> publicChanges = new LinkedList<LayerChange>();
        // Changes with no public form, where toLayerChange returns null, are left out of the
        // public event.
        for (Change c : changeEvent.getChanges()) {
            LayerChange lc = c.toLayerChange();
            if (lc != null) publicChanges.add(lc);
        }

        // A public event is posted even when every change was filtered out, leaving an empty list.
        publicEventBus.post(new LayerChangeEvent(this, publicChanges));
    }

    // Subscriber method for events the buses deliver to this client; intentionally empty
    public void onEvent(NoSubscriberEvent event) {
    }

    // Sync, connecting first, when the network is back
    public void onEvent(LayerReceiver.ConnectivityEvent event) {
        // Only CONNECTED events start a sync; other connectivity events are ignored.
        if (event.getType() == LayerReceiver.ConnectivityEvent.EventType.CONNECTED) {
            startSyncIfOnline(true);
        }
    }

    @Override
    public LayerClient registerEventListener(LayerChangeEventListener listener) {
        // The isRegistered check makes repeated registration a no-op on the bus.
        if (!publicEventBus.isRegistered(listener)) publicEventBus.register(listener);
        return this;
    }

    @Override
    public LayerClient unregisterEventListener(LayerChangeEventListener listener) {
        // Unregistering a listener that was never registered does nothing.
        if (publicEventBus.isRegistered(listener)) publicEventBus.unregister(listener);
        return this;
    }

    @Override
    public String getAuthenticatedUserId() {
        // Returns the provider user ID held by the auth manager, which differs from the UUID
        // returned by getLayerUserId.
        return authManager.getUserId();
    }

    @Override
    public boolean isAuthenticated() {
        return authManager.isAuthenticated();
    }

    @Override
    public LayerClient authenticate() {
        // Returns at once; the outcome arrives through onAuthenticated, onChallenge or onError.
        authManager.authenticate();
        return this;
    }

    @Override
    public LayerClient deauthenticate() {
        // Sync is paused and drained before auth is dropped, so no sync runs against a session
        // that is ending; exceptions from waiting are ignored.
        syncRecon.pause();
        try {
            syncRecon.awaitIdle();
        } catch (Exception e) {
        }

        // Unregister from GCM push when a sender ID was given
        if (gcmSenderId != null) {
            // GCM unregistration reads the user ID from the auth manager before it is
            // deauthenticated below.
            Gcm.unregister(appContext, this, authManager.getLayerUserId());
        }

        // Actually deauthenticate
        authManager.deauthenticate();

        return this;
    }

    @Override
    public void answerAuthenticationChallenge(String token) {
        // Passes the app's answer to the challenge nonce from onChallenge on to the auth manager.
        authManager.answerChallenge(token);
    }

    @Override
    public LayerClient registerAuthenticationListener(LayerAuthenticationListener authenticationListener) {
        // Repeated registration of the same listener is ignored, so it is not notified twice.
        if (authenticationListeners.contains(authenticationListener)) {
            return this;
        }
        authenticationListeners.add(authenticationListener);
        return this;
    }

    @Override
    public LayerClient unregisterAuthenticationListener(LayerAuthenticationListener authenticationListener) {
        authenticationListeners.remove(authenticationListener);
        return this;
    }

    @Override
    public LayerClient connect() {
        // Returns at once; the result arrives through the ConnectionManager callback built in the
        // constructor.
        connectionManager.connect();
        return this;
    }

    @Override
    public LayerClient disconnect() {
        // No sync opens a connection once the transport has dropped them
        syncRecon.pause();
        // The wait lets a running sync finish so it cannot reopen the connection; if interrupted,
        // the interrupt flag is restored and the disconnect still happens.
        try {
            syncRecon.awaitIdle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        connectionManager.disconnect();
        return this;
    }

    public final void onConfigUpdated() {
        try {
            // If resolving throws IOException, setConfig is not called and the exception is
            // dropped, so the transport keeps its current config.
            transport.setConfig(configResolver.resolve());
        } catch (IOException e) {
        }
    }



    @Override
    public boolean isConnecting() {
        return connectionManager.isConnecting();
    }

    @Override
    public boolean isConnected() {
        // Example: a count of null or 0 gives false, while 1 or more gives true.
        Integer connectionStatus = transport.getConnectionCount();

        // Any count greater than 0 is "connected";
        return connectionStatus != null && connectionStatus.intValue() > 0;
    }

    @Override
    public LayerClient registerConnectionListener(LayerConnectionListener connectionListener) {
        if (connectionListeners.contains(connectionListener)) {
            return this;
        }
        connectionListeners.add(connectionListener);
        return this;
    }

    @Override
    public LayerClient unregisterConnectionListener(LayerConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
        return this;
    }

    public final void notifyConnected() {
        // Posted to the main thread, like every other listener notification.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener l : connectionListeners) {
                    l.onConnectionConnected(LayerClientImpl.this);
                }
            }
        });
    }

    public final void notifyDisconnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener l : connectionListeners) {
                    l.onConnectionDisconnected(LayerClientImpl.this);
                }
            }
        });
    }

    public final void notifyConnectionError(final LayerException ex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener l : connectionListeners) {
                    l.onConnectionError(LayerClientImpl.this, ex);
                }
            }
        });
    }

    /**
     * Declares no methods.
     */
    public interface PrivateSyncListener {
    }

    @Override
    public LayerClient registerSyncListener(LayerSyncListener syncListener) {
        // Duplicates are ignored, as for the other listener kinds.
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
    public final void alertBeforeSync() {
        // Listeners are notified on the main thread, not on the sync thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerSyncListener l : syncListeners) {
                    l.onBeforeSync(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public final void alertAfterSync(final SyncRecon.Results results) {
        // Sync again if anything changed
        if (results.getUpdatedCount().get() > 0
                || results.getCreatedCount().get() > 0
                || results.getDeletedCount().get() > 0) {
            startSyncIfOnline(true);
        }

        // Listeners are notified after the follow-up sync has been requested.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerSyncListener l : syncListeners) {
                    l.onAfterSync(LayerClientImpl.this);
                }
            }
        });
    }

    @Override
    public final void alertSyncErrors(final List<LayerException> exs) {
        // The list of exceptions is handed to each listener unchanged.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerSyncListener l : syncListeners) {
                    l.onSyncError(LayerClientImpl.this, exs);
                }
            }
        });
    }

    // Initiate a Sync

    /**
     * If authenticated and online, start a synchronization; if not connected, connect instead
     */
    public final void startSyncIfOnline(boolean isPoll) {

        // The order matters: no user means nothing to sync, and no connection means connect now,
        // after which onConnected calls this again.
        if (!isAuthenticated()) {
            return;
        }

        if (!isConnected()) {
            // connect returns at once; the sync starts later from the onConnected callback.
            connect();
            return;
        }

        // If there's no internet connection, just stop here.  We'll be back online eventually...
        if (!LayerReceiver.isNetworkConnected(appContext)) {
            // Returns without connecting; a CONNECTED connectivity event calls this method again.
            return;
        }

        // Marks that a sync was issued; updateActivityState reads this flag.
        needsSync.set(true);

        // Each sync gets a fresh cache over the same persistence and its own transaction. Its
        // listener is a ChangeableCacheReconciler over this temporary cache and the shared one, so
        // its change events go to the reconciler and not straight to this client.
        ChangeableCache cache = new ChangeableCache(syncPersistence);
        ChangeableTransaction t = cache.newTransaction();
        cache.setListener(new ChangeableCacheReconciler(cache, changeableCache));

        SyncRecon.Contract contract = new SyncRecon.Contract(250, getAuthenticatedUserId(),
                transport, syncPersistence, cache, t, this,
                null);
        // Each sync call gets its own Results instance, which alertAfterSync later inspects.
        SyncRecon.Results results = new SyncRecon.Results();
        syncRecon.sync(contract, results, true, true);
    }

    /**
     * Maintain push
     */
    private void startPush() {
        // A BeginPushTask is queued only while the transport reports push as off; its outcome is
        // ignored.
        if (!isPushEnabled()) {
            SimpleTask.CompleteCallback callback = new SimpleTask.CompleteCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Throwable cause) {

                }
            };

            BeginPushTask.Args args = new BeginPushTask.Args(transport);
            BeginPushTask task = new BeginPushTask(callback, args);
            this.taskExecutor.execute(task);
        }
    }

    /**
     * Drop push
     */
    public final void stopPush() {
        // A CancelPushTask is queued only while the transport reports push as on; its outcome is
        // ignored.
        if (isPushEnabled()) {
            SimpleTask.CompleteCallback callback = new SimpleTask.CompleteCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Throwable ex) {
                }
            };

            CancelPushTask.Args args = new CancelPushTask.Args(transport);
            CancelPushTask task = new CancelPushTask(callback, args);
            this.taskExecutor.execute(task);
        }
    }

    private boolean isPushEnabled() {
        // Reports false when there is no transport.
        return (transport != null && transport.isPushEnabled());
    }

    private static String bufferToString(ByteBuffer buffer) {
        // Null input gives null, so a missing value reaches broadcastPush as null.
        if (buffer == null) return null;
        byte[] bytes = TBaseHelper.byteBufferToByteArray(buffer);
        // The bytes are decoded with the platform default charset.
        return new String(bytes);
    }

    @Override
    public final void onStreamEvent(final UUID streamId, final StreamEvent event, final String ackToken) {
        // Events are dropped entirely, with no ack, while no user is authenticated.
        if (!isAuthenticated()) {
            return;
        }

        // Enqueue the event for later processing
        runSerially(new FetchEventRunnable(event));
        // Every incoming event also triggers a sync, or a connect when offline.
        startSyncIfOnline(true);

        // ACK the event when the stream asks for it
        if (ackToken != null) {
            // An ack is sent only when the transport supplied a token; the ack's outcome is
            // ignored.
            SimpleTask.CompleteCallback callback = new SimpleTask.CompleteCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Throwable exception) {

                }
            };

            AckTask.Args fetchArgs = new AckTask.Args(transport, ackToken);
            AckTask ackTask = new AckTask(callback, fetchArgs);
            this.taskExecutor.execute(ackTask);
        }

        // For new events from other users, dig out the push information and broadcast it
        if (event.isCreated()) {
            // Ignore events without a creator or created by us
            if (event.creatorUserId == null || event.creatorUserId.equals(getAuthenticatedUserId())) {
                // These returns skip only the push broadcast; the event was already queued, synced
                // and acked above.
                return;
            } else if (!event.isConversationOrMessage()) {
                // Only conversation or message events are turned into a push broadcast.
                return;
            }

            String alertMessage = null;
            String soundName = null;
            Map<String, ByteBuffer> transientMetadataDictionary = event.transientMetadata;
            if (transientMetadataDictionary == null) {
                // Events with no transient metadata produce no broadcast at all, not even one
                // without alert text.
                return;
            }

            // Each push key is optional; a missing key leaves its value null.
            if (transientMetadataDictionary
                    .containsKey(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey())) {
                alertMessage = bufferToString(
                        transientMetadataDictionary.get(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey()));
            }

            if (transientMetadataDictionary
                    .containsKey(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey())) {
                soundName = bufferToString(
                        transientMetadataDictionary.get(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey()));
            }

            // The conversation URI comes from the stream ID; a message URI is added only for
            // MESSAGE events, built from the event's sequence number.
            Uri conversationUri = ChangeableUri.permConversationUri(streamId);
            Uri messageUri = null;
            if (event.type == EventType.MESSAGE) {
                messageUri = ChangeableUri.permMessageUri(streamId, event.sequence);
            }

            // Broadcast with origin LAYER for the currently authenticated Layer user.
            GcmIntentService.broadcastPush(appContext, authManager.getLayerUserId(),
                    conversationUri, messageUri, alertMessage, soundName, GcmIntentService.Origin.LAYER);
        }
    }

    @Override
    public final void onTransportException(Exception e) {
        // Transport failures are only printed; connection errors reach listeners through the
        // ConnectionManager callback instead.
        e.printStackTrace();
    }

    public final void postPushToken(String deviceToken) {
        SimpleTask.CompleteCallback callback = new SimpleTask.CompleteCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(Throwable cause) {

            }
        };

        // Posting runs on taskExecutor and its outcome is ignored.
        PostPushTokenTask.Args args = new PostPushTokenTask.Args(this, transport, deviceToken);
        PostPushTokenTask task = new PostPushTokenTask(callback, args);
        this.taskExecutor.execute(task);
    }

    /**
     * Conventional getters
     */

    @Override
    public UUID getAppId() {
        // Taken from the transport context, so it is available before authentication.
        return transportContext.getAppId();
    }

    public final UUID getLayerUserId() {
        // Returns the Layer user ID, which is separate from the provider user ID returned by
        // getAuthenticatedUserId.
        return authManager.getLayerUserId();
    }

    /**
     * Marks that a push arrived through Google Cloud Messaging.
     */
    public final void setGcmPushReceived(boolean gcmPushReceived) {
        this.gcmPushReceived = gcmPushReceived;
    }

    public final SyncPersistence getSyncPersistence() {
        return syncPersistence;
    }

    public final ChangeableCache getChangeableCache() {
        return changeableCache;
    }

    /**
     * Flag comparison
     */

    private LayerClient enableFlag(int flag) {
        // Sets the bit under stateLock; example: flags 2 with flag 1 become 3. Enabling bit 1
        // connects or starts push, starts the refresher and cancels a pending idle stop.
        // Exceptions are printed, and the lock is released either way.
        synchronized (stateLock) {
            try {
                stateFlags |= flag;

                // True only when the flag includes bit 1, so enabling STATE_BACKGROUNDED alone
                // does nothing more.
                if (containsFlag(STATE_OFFLINE, flag)) {
                    Transport currentTransport = transport;
                    if (currentTransport != null) {
                        Integer connectionCount = currentTransport.getConnectionCount();
                        // Already connected means push can start at once; otherwise connect, and
                        // onConnected starts push through updateSession.
                        if (connectionCount != null && connectionCount.intValue() > 0) {
                            startPush();
                        } else {
                            connect();
                        }
                    }

                    if (refresher != null) refresher.start();

                    // Cancels a stopPush scheduled by disableFlag, so a quick return to the
                    // foreground keeps push running.
                    if (idleTimer != null) idleTimer.removeMessages(1);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    private LayerClient disableFlag(int flag) {
        synchronized (stateLock) {
            try {
                // Clears the bit under stateLock; example: flags 3 with flag 1 become 2.
                stateFlags &= ~flag;
                if (containsFlag(STATE_OFFLINE, flag)) {
                    if (refresher != null) refresher.stop();

                    // Stop push after a while without foreground activity
                    if (idleTimer != null) {
                        idleTimer.removeMessages(1);
                        // Any earlier message is removed first, so only one stopPush is pending,
                        // due 15000 ms, which is 15 seconds, after the app leaves the foreground.
                        idleTimer.sendEmptyMessageDelayed(1, 15000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    private int getFlags() {
        synchronized (stateLock) {
            // The read takes stateLock, so it sees the latest value written by enableFlag or
            // disableFlag.
            return stateFlags;
        }
    }

    public final boolean hasFlag(int flag) {
        return containsFlag(getFlags(), flag);
    }

    private static boolean containsFlag(int flags, int test) {
        // True when any bit of test is set in flags.
        return ((flags & test) != 0);
    }

    /**
     * Flag request or release
     * return boolean if state was changed
     */

    private boolean requestFlag(int flag) {
        // Returns true only when the bit was clear and has now been set, so callers can tell a
        // real change from a no-op.
        if (hasFlag(flag)) return false;
        enableFlag(flag);
        return true;
    }

    private boolean releaseFlag(int flag) {
        // Returns true only when the bit was set and has now been cleared.
        if (!hasFlag(flag)) return false;
        disableFlag(flag);
        return true;
    }

    /**
     * Lifecycle methods for {@link Application.ActivityLifecycleCallbacks}
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Each lifecycle callback only records the new state; updateActivityState decides what
        // changes.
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
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        updateActivityState(activity, ActivityState.SAVING);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        updateActivityState(activity, ActivityState.DESTROYED);
    }

    /**
     * Mark the current state of the activity by {@link ActivityState} and adjust flags as required.
     **/
    private void updateActivityState(Activity activity, ActivityState state) {
        // Records the state, then scans every tracked activity: any CREATED, STARTED or RESUMED
        // one makes the app active, and any of those or PAUSED means it is not stopped. When
        // activities are only paused, neither branch runs and the flags stay as they were.
        activityStates.put(activity, state);
        boolean active = false;
        boolean stopped = true;

        for (Activity a : activityStates.keySet()) {
            // Null keys are skipped.
            if (a == null) {
                continue;
            }
            ActivityState activityState = activityStates.get(a);
            switch (activityState) {
                case CREATED:
                case STARTED:
                case RESUMED:
                    active = true;
                    stopped = false;
                    break;

                case PAUSED:
                    stopped = false;
                    break;
            }
        }
        if (active) {
            // requestFlag returns true when bit 1 was clear, which also runs enableFlag. Example:
            // on the first activity, stateFlags is already 1, so requestFlag returns false, but
            // needsSync is still false, so a sync starts. After a stop cleared bit 1, the next
            // active activity makes requestFlag return true and starts a sync.
            if (requestFlag(STATE_OFFLINE) || !needsSync.get()) startSyncIfOnline(true);
            requestFlag(STATE_BACKGROUNDED);
        } else if (stopped) {
            // Both bits are released only when every tracked activity is stopped, saving or
            // destroyed.
            releaseFlag(STATE_OFFLINE);
            releaseFlag(STATE_BACKGROUNDED);
        }
    }

    /**
     * Cycle of {@link Activity} life.
     */
    private enum ActivityState {
        /**
         * updateActivityState treats CREATED, STARTED and RESUMED as active, lets PAUSED only keep
         * the app from counting as stopped, and counts the other three as stopped.
         */
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        SAVING,
        DESTROYED
    }

    /**
     * Options for {@link LayerClientImpl}
     */
    public interface LayerClientImplOptions {
        /**
         * The name passed to SyncPersistence when the client is built.
         */
        String getDatabaseName();
    }

    /**
     * Package-visible fields are filled by create; build runs the constructor's checks, which
     * require context, transportContext, configResolver and options, while gcmSenderId and
     * persistence are not checked.
     */
    public static class Builder {
        Context context;
        TransportContext transportContext;
        ConfigResolver configResolver;
        String gcmSenderId;
        AuthPersistence persistence;
        LayerClientImplOptions options;

        public final LayerClientImpl build() {
            return new LayerClientImpl(this);
        }
    }

    // Processes a stream event on the serial executor
    private class FetchEventRunnable implements Runnable {
        /**
         * The event is kept until the serial executor runs this task.
         */
        private final StreamEvent event;

        public FetchEventRunnable(StreamEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            // Auth is checked again when the task runs; posting on the private bus then delivers
            // the event in the same order as local changes queued through runSerially.
            if (!isAuthenticated()) return;
            privateEventBus.post(event);
        }
    }

    /**
     * Returns a new instance of {@link LayerClient} for the given Layer application ID.
     *
     * @param appContext  {@link Context} The Android application or activity {@link Context}
     * @param appId       {@link UUID} The Layer application ID
     * @param gcmSenderId The GCM sender ID, or null to skip GCM registration
     * @return a new LayerClient
     */
    public static LayerClient create(Context appContext, UUID appId, String gcmSenderId) {

        // Fetch the base transport context
        TransportContext transportContext = new TransportContext(appId,
                DeviceUtils.getAndroidId(appContext), DeviceUtils.getSdkVersion(), DeviceUtils.getUserAgent(appContext));

        // Fetch the base config context
        ConfigResolver configResolver =
                new SDKConfigResolver(appContext,
                        new DefaultConfig(),
                        transportContext,
                        DefaultConfig.getConfigUrl());

        // Fetch the base backend
        LayerClientImpl.LayerClientImplOptions options = new LayerClientImplOptions() {
            @Override
            public String getDatabaseName() {
                // A fixed name, so every client built by create uses the same database file name.
                return "layer.db";
            }
        };

        // Assemble the builder and return the client
        LayerClientImpl.Builder clientBuilder = new LayerClientImpl.Builder();
        // Each builder field is set here, so build's null checks pass as long as the transport
        // context has an app ID and device ID.
        clientBuilder.context = appContext;
        clientBuilder.transportContext = transportContext;
        clientBuilder.configResolver = configResolver;
        clientBuilder.options = options;
        // Auth state is stored in a TransportPersistence backed by the given context.
        clientBuilder.persistence = new TransportPersistence(appContext);
        clientBuilder.gcmSenderId = gcmSenderId;
        // Throws IllegalArgumentException if the app ID or the device ID read from the context is
        // null.
        return clientBuilder.build();
    }
}

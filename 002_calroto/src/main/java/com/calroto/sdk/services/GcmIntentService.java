/*
 * Handles push intents delivered to the app and turns them into a sync plus an in-app broadcast.
 * onHandleIntent checks the intent and reads the user id, alert, sound and an optional "layer"
 * JSON holding conversation, message and announcement URIs. It uses the running ClientFactory or
 * rebuilds one from the stored session and persisted options. connectAndListen then connects and
 * syncs the targeted objects, and stops the service one minute after that work ends. broadcastPush
 * hands the data to a registered push listener and sends a package-scoped PUSH_ACTION broadcast,
 * dropping repeats through the shared static recentPushes cache.
 */
package com.calroto.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.internal.ClientFactory;
import com.calroto.sdk.internal.messaging.model.Announcement;
import com.calroto.sdk.internal.messaging.model.Conversation2;
import com.calroto.sdk.internal.messaging.AppIdParser;
import com.calroto.sdk.internal.session.SessionStore;
import com.calroto.sdk.internal.sync.SyncManager.Callback;
import com.calroto.sdk.internal.sync.SyncManager.SyncType;
import com.calroto.sdk.internal.util.TimedCache;
import com.calroto.sdk.internal.util.Logger;
import com.calroto.sdk.internal.util.PersistentStore;
import com.calroto.sdk.internal.util.auth.User;
import com.calroto.transport.auth.Authentication;

import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GcmIntentService handles receipt of GCM push messages formatted and targeted for Layer.  It parses the message, connects to Layer, synchronizes messaging, and broadcasts pushes such that Application developers can display appropriate notifications.
 * <p/>
 * If no LayerClient instance is available, GcmIntentService builds one from the stored session and the persisted {@link com.calroto.sdk.LayerClient.Options}, falling back to default options when none were persisted.
 *
 * @see GcmBroadcastReceiver
 */
public class GcmIntentService extends IntentService {
    /**
     * The `IntentService` classification, used in logging
     */
    static final Logger.Tag TAG = Logger.createTag(GcmIntentService.class);
    /**
     * Time unit of the delay before the service stops after synchronizing.
     */
    static final TimeUnit TIME_UNIT = TimeUnit.MINUTES;

    /**
     * @hide
     */
    public static final String PUSH_ACTION = "com.calroto.sdk.PUSH";
    /**
     * @hide
     */
    public static final String KEY_USER_ID = "user-id";
    /**
     * @hide
     */
    public static final String KEY_LAYER = "layer";
    /**
     * @hide
     */
    public static final String PUBLIC_KEY_USER_ID = "user-id";
    /**
     * @hide
     */
    public static final String PUBLIC_KEY_CONVERSATION_ID = "layer-conversation-id";
    /**
     * @hide
     */
    public static final String PUBLIC_KEY_MESSAGE_ID = "layer-message-id";
    /**
     * The {@link Origin} of a GCM push message.
     *
     * @hide
     */
    public static final String PUBLIC_KEY_SOURCE = "layer-source";
    /**
     * The push message body.
     *
     * @hide
     */
    public static final String PUBLIC_KEY_MESSAGE = "layer-push-message";
    /**
     * The push message sound, if any.
     *
     * @hide
     */
    public static final String PUBLIC_KEY_SOUND = "layer-push-sound";

    // Message ids already broadcast per user, used to drop duplicate pushes
    private static final TimedCache<UUID, Uri> recentPushes = new TimedCache<UUID, Uri>(30 * 1000L);

    /**
     * Creates a GcmIntentService.  Invoked by your manifest's `<service>` declaration.
     */
    public GcmIntentService() {
        // IntentService uses this name for its worker thread, and onHandleIntent runs on that
        // thread one intent at a time.
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before the try block, so completeWakefulIntent is never called
        // with null.
        if (intent == null) {
            if (Logger.isLoggable(Log.WARN)) Logger.warn(TAG, "Received null Intent.");
            return;
        }

        try {
            // The Logger is initialised before any isLoggable check so that every later log call
            // in this method has a context.
            Logger.init(getApplicationContext());
            if (Logger.isLoggable(Log.VERBOSE)) Logger.verbose(TAG, "Processing Layer GCM push...");
            Bundle extras = intent.getExtras();
            String messageType;
            try {
                // When the GCM library is not packaged with the app, NoClassDefFoundError is
                // caught and the method returns with no broadcast; the finally block still
                // releases the wake lock.
                messageType = GoogleCloudMessaging.getInstance(GcmIntentService.this).getMessageType(intent);
            } catch (NoClassDefFoundError e) {
                if (Logger.isLoggable(Log.ERROR)) Logger.warn(TAG, "Failed to find GCM classes", e);
                return;
            }

            if (extras == null || extras.isEmpty()) {
                if (Logger.isLoggable(Log.VERBOSE))
                    Logger.verbose(TAG, "Aborting broadcast due to empty GCM Intent extras.");
                return;
            }

            // "gcm" is the type GoogleCloudMessaging reports for ordinary data messages; other
            // types such as deleted or send-error notices are dropped here.
            if (!"gcm".equals(messageType)) {
                if (Logger.isLoggable(Log.VERBOSE))
                    Logger.verbose(TAG, "Aborting broadcast due to invalid GCM Intent.");
                return;
            }

            if (extras.getString(KEY_USER_ID) == null) {
                if (Logger.isLoggable(Log.VERBOSE))
                    Logger.verbose(TAG, "Aborting broadcast due to empty user-id.");
                return;
            }

            // UUID.fromString throws IllegalArgumentException for a malformed id; it is not caught
            // here, so it leaves this method after the finally block has run.
            UUID userId = UUID.fromString(extras.getString(KEY_USER_ID));
            String message = extras.getString("alert");
            String sound = extras.getString("sound");
            Uri conversationId = null;
            Uri messageId = null;
            Uri announcementId = null;
            String layer = extras.getString(KEY_LAYER);

            if (layer != null) {
                try {
                    JSONObject layerJSON = new JSONObject(layer);
                    conversationId = layerJSON.has("conversation_identifier") ? Uri.parse(layerJSON.getString("conversation_identifier")) : null;
                    messageId = layerJSON.has("message_identifier") ? Uri.parse(layerJSON.getString("message_identifier")) : null;
                    announcementId = layerJSON.has("announcement_identifier") ? Uri.parse(layerJSON.getString("announcement_identifier")) : null;
                    // Announcements reuse the message-id slot, so deduplication and the broadcast
                    // bundle still get an id when only an announcement is named.
                    if (messageId == null && announcementId != null) messageId = announcementId;
                } catch (JSONException e) {
                    // A failed parse keeps whatever ids were assigned before the failure, and the
                    // push is still processed with them.
                    if (Logger.isLoggable(Log.ERROR)) Logger.warn(TAG, "JSONException", e);
                }
            }

            ClientFactory clientFactory = ClientFactory.getInstance();
            // foundClient records whether a client was already running. broadcastPush uses it to
            // decide whether to read its broadcast setting, call its push listener and
            // deduplicate, so a client rebuilt below still counts as not found.
            boolean foundClient = clientFactory != null;
            if (!foundClient) {


                // Try to gather from storage
                SessionStore sessionStore = new SessionStore(this);
                Uri baseUrl = sessionStore.getBaseUrl();
                Authentication.Session session = sessionStore.getSession();
                // A client is rebuilt only when the base URL, token and user id are all stored.
                // Otherwise clientFactory stays null, no sync happens, but the broadcast below
                // still runs.
                if (baseUrl != null && session != null && session.getToken() != null && session.getUserId() != null) {
                    PersistentStore persistentStore = new PersistentStore(getApplicationContext());
                    LayerClient.Options options = (LayerClient.Options) persistentStore.get("options");
                    if (options == null) {
                        if (Logger.isLoggable(Log.ERROR))
                            Logger.error(TAG, "onHandleIntent() didn't find persisted LayerClient.Options");
                        options = new LayerClient.Options();
                    } else if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.verbose(TAG, "onHandleIntent() found persisted options: " + options);
                    }

                    clientFactory = (ClientFactory) ClientFactory.create(this, baseUrl, options);
                    // A rebuilt client that fails to authenticate is closed and the method
                    // returns, so no broadcast is sent in that case.
                    if (!clientFactory.isAuthenticated()) {
                        clientFactory.close();
                        return;
                    }
                }
            }

            if (clientFactory != null) {
                // Holds the UUIDs passed to sync as its targets; whether the set is empty is also
                // passed to sync as a separate flag.
                final HashSet<UUID> syncCallbacks = new HashSet<UUID>();
                if (conversationId != null) {
                    Conversation2 conversation;
                    try {
                        conversation = (Conversation2) clientFactory.getConversation(conversationId);
                    } catch (LayerException ex) {

                        if (ex.getType().equals(LayerException.Type.NOT_AUTHENTICATED))
                            Logger.verbose(TAG, "A valid session is not found. Exiting");

                        // Any LayerException while looking up the conversation ends processing
                        // with no sync and no broadcast; only the NOT_AUTHENTICATED case is
                        // logged.
                        return;
                    }
                    if (conversation != null) {
                        UUID conversationUUID = conversation.getUuid();
                        if (conversationUUID != null) {
                            syncCallbacks.add(conversationUUID);
                        }
                    } else if (announcementId == null) {
                        syncCallbacks.add(AppIdParser.toUuid(conversationId));
                    }
                }
                if (announcementId != null) {
                    Announcement announcement = null;
                    try {
                        announcement = clientFactory.getAnnouncement(announcementId);

                    } catch (LayerException ex) {
                        // Unlike the conversation lookup, a failure here is not fatal: the
                        // announcement is just left out of the sync targets.
                        if (ex.getType().equals(LayerException.Type.NOT_AUTHENTICATED))
                            Logger.verbose(TAG, "A valid session is not found. Exiting");

                    }
                    if (announcement != null) {
                        syncCallbacks.add(announcement.getUuid());
                    }
                }
                // The sync runs on its own after connecting; the broadcast below is sent without
                // waiting for it.
                connectAndListen(clientFactory, syncCallbacks);
            }

            broadcastPush(getApplicationContext(), userId, conversationId, messageId, message, sound, Origin.GCM, foundClient);
        } finally {
            // Releases the wake lock taken by GcmBroadcastReceiver on every path after the null
            // check, including early returns and exceptions.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void connectAndListen(ClientFactory clientFactory, final HashSet<UUID> syncCallbacks) {
        clientFactory.registerConnectionListener(new LayerConnectionListener() {
            // Several callbacks can fire for one connection, for example a sync result followed by
            // a disconnect, so this flag lets only the first of them start the stop thread.
            private final AtomicBoolean finished = new AtomicBoolean(false);

            void finishOnce() {
                if (!finished.compareAndSet(false, true)) return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sleeps for one unit of TIME_UNIT, one minute, before stopping the
                            // service; an interrupt cuts the wait short.
                            TIME_UNIT.sleep(1);
                        } catch (InterruptedException e) { /* Do nothing */ }
                        GcmIntentService.this.stopSelf();
                    }
                }).start();
            }

            @Override
            public void onConnectionConnected(LayerClient client) {
                if (!client.isAuthenticated()) {
                    finishOnce();
                    return;
                }
                // Unregistering before the sync starts means later reconnects do not sync again.
                // After this, only the sync callbacks can call finishOnce.
                client.unregisterConnectionListener(this);
                ((ClientFactory) client).sync(SyncType.NORMAL_SYNCRECON, true, true, syncCallbacks.isEmpty(), syncCallbacks, new Callback<boolean[]>() {
                    @Override
                    public void onSuccess(boolean[] success, LayerClient client) {
                        finishOnce();
                    }

                    @Override
                    public void onError(Exception e, LayerClient client) {
                        finishOnce();
                    }
                });
            }

            @Override
            public void onConnectionDisconnected(LayerClient client) {
                finishOnce();
            }

            @Override
            public void onConnectionError(LayerClient client, LayerException e) {
                finishOnce();
            }
        });

        clientFactory.connect();
    }

    private static void broadcastPush(Context context, UUID userId, Uri conversationId, Uri messageId, String message, String sound, Origin origin, boolean foundClient) {
        // Default showNotifications to true unless LayerClient explicitly turns it off
        boolean showNotifications = true;
        // Only a client that was already running is checked. Without one, showNotifications stays
        // true and no deduplication happens.
        if (foundClient) {
            ClientFactory clientFactory = ClientFactory.getInstance();
            if (clientFactory != null) {
                showNotifications = clientFactory.isPushBroadcastEnabled();
                if (userId != null && clientFactory.getPushListener() != null) {
                    User currentUser = clientFactory.getAuthenticatedUser();
                    if (currentUser != null && userId.equals(currentUser.getId())) {
                        // The listener's bundle also carries the user id, which the broadcast
                        // bundle below leaves out.
                        Bundle bundle = buildPushBundle(conversationId, messageId, message, sound, origin);
                        bundle.putString(PUBLIC_KEY_USER_ID, userId.toString());
                        // The listener is called only when the push's user id matches the
                        // authenticated user, and it is called before the duplicate check, so it
                        // also receives repeated pushes.
                        clientFactory.getPushListener().onPushReceived(clientFactory, bundle);
                    }
                }
            }
            // recentPushes.add returning false means this user and message pair is already cached,
            // so the broadcast is skipped. The check only applies when both ids are present.
            if (userId != null && messageId != null && !recentPushes.add(userId, messageId)) {
                if (Logger.isLoggable(Log.VERBOSE))
                    Logger.verbose(TAG, "Aborting broadcast due to deduplication.");
                return;
            }
        }
        // Pushes with no alert text still trigger the sync and the listener, but never the
        // broadcast; the client's broadcast setting is checked after that.
        if (message == null || message.isEmpty()) {
            if (Logger.isLoggable(Log.VERBOSE)) Logger.verbose(TAG, "Aborting broadcast due to empty message.");
            return;
        } else if (!showNotifications) {
            if (Logger.isLoggable(Log.VERBOSE))
                Logger.verbose(TAG, "Aborting broadcast due to LayerClient suppressing broadcast.");
            return;
        }

        Bundle bundle = buildPushBundle(conversationId, messageId, message, sound, origin);
        String packageName = context.getApplicationContext().getPackageName();
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(PUSH_ACTION)
                .setPackage(packageName)
                .putExtras(bundle)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); // Also deliver to a stopped app

        if (Logger.isLoggable(Log.VERBOSE))
            Logger.verbose(TAG, "Broadcasting " + PUSH_ACTION + " to " + packageName + ".");
        context.sendBroadcast(intent);
    }

    /**
     * Null values are left out of the bundle rather than stored as null, so receivers should check
     * containsKey; the source key is always set.
     */
    private static Bundle buildPushBundle(Uri conversationId, Uri messageId, String message, String sound, Origin origin) {
        Bundle bundle = new Bundle();
        if (conversationId != null) bundle.putParcelable(PUBLIC_KEY_CONVERSATION_ID, conversationId);
        if (messageId != null) bundle.putParcelable(PUBLIC_KEY_MESSAGE_ID, messageId);
        if (message != null) bundle.putString(PUBLIC_KEY_MESSAGE, message);
        if (sound != null) bundle.putString(PUBLIC_KEY_SOUND, sound);
        bundle.putString(PUBLIC_KEY_SOURCE, origin.getValue());
        return bundle;
    }

    /**
     * Identifies the origin of a push message.
     */
    public enum Origin {
        /**
         * getValue supplies the string stored under PUBLIC_KEY_SOURCE, which is "GCM" for every
         * push this service broadcasts.
         */
        GCM("GCM"),
        LAYER("Layer");

        private final String value;

        Origin(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the display string, so string concatenation prints "Layer" rather than the
            // constant name LAYER.
            return value;
        }

        public String getValue() {
            return value;
        }
    }
}

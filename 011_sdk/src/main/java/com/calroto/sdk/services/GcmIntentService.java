package com.calroto.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.persistence.TransportPersistence;
import com.calroto.sdk.internal.syncrecon.SyncRecon;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.utils.KeyValuesDedup;
import com.calroto.sdk.internal.utils.Log;
import com.calroto.sdk.internal.utils.SharedPreferencesWrapper;
import com.calroto.sdk.internal.utils.statemachine.AuthManager;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.transport.auth.Authentication;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Layer GCM pushes on the IntentService worker thread. It checks the intent, restores a
 * LayerClient when none exists, connects it for a sync, and rebroadcasts the push as PUSH_ACTION
 * to the app's own package.
 */
public class GcmIntentService extends IntentService {
    static final Log.Tag logTag = Log.a(GcmIntentService.class);
    /**
     * Together with the 3 passed to sleep below, a client closes 3 minutes after the first close
     * trigger.
     */
    static final TimeUnit closeDelayUnit = TimeUnit.MINUTES;
    public static final String PUSH_ACTION = "com.calroto.sdk.PUSH";

    /**
     * Bundle keys
     */
    public static final String KEY_USER_ID = "user-id";
    /**
     * KEY_USER_ID and PUBLIC_KEY_USER_ID share the string "user-id", so incoming and outgoing
     * bundles use the same key.
     */
    public static final String KEY_LAYER = "layer";
    public static final String PUBLIC_KEY_USER_ID = "user-id";
    public static final String PUBLIC_KEY_CONVERSATION_ID = "layer-conversation-id";
    public static final String PUBLIC_KEY_MESSAGE_ID = "layer-message-id";
    public static final String PUBLIC_KEY_SOURCE = "layer-source";
    public static final String PUBLIC_KEY_MESSAGE = "layer-push-message";
    public static final String PUBLIC_KEY_SOUND = "layer-push-sound";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Recently broadcast User-Message pairs.  Used to drop duplicate pushes.
     */
    private static final KeyValuesDedup<UUID, Uri> pushDedup = new KeyValuesDedup<>(30000L);


    /**
     * Handles a Layer GCM push intent.
     *
     * @param intent The GCM push intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The finally releases the wake lock on every path, including the early returns and any
        // exception thrown below.
        try {
            Log.a(getApplicationContext());
            if (Log.a(2)) Log.a(logTag, "Processing Layer GCM push...");

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Drop anything with empty Bundle
            if (extras.isEmpty()) {
                if (Log.a(2)) Log.a(logTag, "Aborting broadcast due to empty GCM Intent extras.");
                return;
            }

            // Drop anything non-GCM
            if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (Log.a(2)) Log.a(logTag, "Aborting broadcast due to invalid GCM Intent.");
                return;
            }

            // Drop anything with empty user id
            if (extras.getString(KEY_USER_ID) == null) {
                if (Log.a(2)) Log.a(logTag, "Aborting broadcast due to empty user-id.");
                return;
            }

            // UUID.fromString throws IllegalArgumentException for a non-UUID string. It propagates
            // out of this method after the finally has run.
            UUID userId = UUID.fromString(extras.getString(KEY_USER_ID));
            String message = extras.getString("alert");
            String sound = extras.getString("sound");
            // Each id stays null unless its key is present in the "layer" JSON.
            Uri conversationId = null;
            Uri messageId = null;
            Uri announcementId = null;

            // Extract conversation and message ids from push notification
            if (extras.getString(KEY_LAYER) != null) {
                try {
                    JSONObject layerJsonObject = new JSONObject(extras.getString(KEY_LAYER));

                    conversationId = layerJsonObject.has("conversation_identifier") ? Uri.parse(layerJsonObject.getString("conversation_identifier")) : null;
                    messageId = layerJsonObject.has("message_identifier") ? Uri.parse(layerJsonObject.getString("message_identifier")) : null;
                    announcementId = layerJsonObject.has("announcement_identifier") ? Uri.parse(layerJsonObject.getString("announcement_identifier")) : null;

                    // An announcement identifier stands in for a missing message identifier. It is
                    // then used for deduplication and sent as PUBLIC_KEY_MESSAGE_ID.
                    if (messageId == null && announcementId != null) {
                        messageId = announcementId;
                    }
                } catch (JSONException e) {
                    // A malformed "layer" payload is only logged, and the push continues with
                    // whatever ids were parsed.
                    if (Log.a(6)) Log.a(logTag, "JSONException", e);
                }
            }

            LayerClientImpl layerClient = LayerClientImpl.a();
            // Passed on to broadcastPush, because only a client that existed before this push is
            // notified and used for deduplication.
            boolean clientExists = layerClient != null;

            // Create client if none exists and setup authentication session
            if (!clientExists) {

                TransportPersistence transportPers = new TransportPersistence(this);

                Uri lastAppId = transportPers.c();
                Authentication.Session session = transportPers.b();

                // Attempt to restore previous state
                if (lastAppId != null && session != null && session.a() != null && session.b() != null) {

                    // Rebuild LayerClient using persisted appId from TransportPersistence
                    SharedPreferencesWrapper sharedPreferencesWrapper = new SharedPreferencesWrapper(getApplicationContext());
                    // Falls back to default Options when none were persisted.
                    LayerClient.Options options = (LayerClient.Options) sharedPreferencesWrapper.b("options");
                    if (options == null) {
                        if (Log.a(6)) Log.d(logTag, "onHandleIntent() didn't find " + "persisted LayerClient.Options");
                        options = new LayerClient.Options();
                    } else {
                        if (Log.a(2)) Log.a(logTag, "onHandleIntent() found " + "persisted options: " + options);
                    }
                    layerClient = (LayerClientImpl) LayerClientImpl.a(GcmIntentService.this, lastAppId, options);

                    // A restored client that is not authenticated is closed, and the push is
                    // dropped without any broadcast.
                    if (!layerClient.isAuthenticated()) {
                        layerClient.close();
                        return;
                    }
                }
            }

            // The listener closes the client later, so this call does not wait for the sync before
            // broadcasting.
            if (!clientExists && layerClient != null) {
                connectWithListener(layerClient);
            }
            broadcastPush(getApplicationContext(), userId, conversationId, messageId, message, sound, Origin.GCM, clientExists);

        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Connects the given client and closes it after a delay once the connection fails, disconnects,
     * the client turns out unauthenticated, or a sync finishes.
     *
     * @param client LayerClient to connect
     */
    private void connectWithListener(final LayerClientImpl client) {

        client.registerConnectionListener(new LayerConnectionListener() {

            // Several callbacks can fire for one connection. This flag lets only the first of them
            // start a close thread.
            private final AtomicBoolean closed = new AtomicBoolean(false);

            /**
             * Close the LayerClient if the client has not been closed already
             */
            public void closeClientOnce() {
                // compareAndSet makes the check and the set one atomic step across callback
                // threads.
                if (!closed.compareAndSet(false, true)) {
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Log.a(2))
                                Log.a(logTag, "Waiting 3 " + closeDelayUnit + " to try closing client...");
                            // The wait runs on its own thread, so the IntentService worker is not
                            // held for 3 minutes.
                            closeDelayUnit.sleep(3);
                        } catch (InterruptedException e) {
                            // Ignore
                        } finally {
                            // Closing in finally means an interrupt only shortens the wait; the
                            // client is still closed.
                            client.close();
                        }
                    }
                }).start();
            }

            @Override
            public void onConnectionConnected(LayerClient layerClient) {
                if (layerClient.isAuthenticated()) {
                    // From here on, the sync callbacks below trigger the close instead of the
                    // connection events.
                    layerClient.unregisterConnectionListener(this);
                    // Close the client once the sync finishes
                    ((LayerClientImpl) layerClient).a(SyncRecon.Type.NORMAL_SYNCRECON, true, true, new SyncRecon.SyncReconCallback() {
                        @Override
                        public void a(SyncRecon syncRecon, int syncProgress) {
                            closeClientOnce();
                        }

                        // State changes alone do not close the client; every other sync callback
                        // does.
                        @Override
                        public void a(SyncMaster syncMaster, SyncMaster.State state) {
                        }

                        @Override
                        public void a(SyncMaster syncMaster) {
                            closeClientOnce();
                        }

                        @Override
                        public void a(SyncMaster syncMaster, Error error) {
                            closeClientOnce();
                        }
                    });
                } else {
                    // An unauthenticated connection goes straight to the delayed close without
                    // starting a sync.
                    closeClientOnce();
                }
            }

            @Override
            public void onConnectionDisconnected(LayerClient layerClient) {
                closeClientOnce();
            }

            @Override
            public void onConnectionError(LayerClient layerClient, LayerException e) {
                closeClientOnce();
            }
        });
        // The listener is registered before connect so the first connection callback cannot be
        // missed.
        client.connect();
    }


    /**
     * Notifies an existing LayerClient of the push and broadcasts the push to the app unless it is
     * suppressed by the LayerClient, a duplicate, or has an empty message.
     *
     * @param context          Android Context
     * @param userId           ID of the targeted User using the app
     * @param conversationId   ID of the targeted Conversation
     * @param messageId        ID of the targeted Message
     * @param message          Plain text message (displayed to the user)
     * @param sound            Sound of the push
     * @param origin           Origin of the broadcast
     * @param lastClientExists True if the LayerClient existed already
     */
    public static void broadcastPush(Context context, UUID userId, Uri conversationId, Uri messageId, String message, String sound, Origin origin, boolean lastClientExists) {


        /**
         * Give the LayerClient notification of the push before sending our own.
         */
        boolean broadcast = true;
        // Only a client that existed before this push gets the listener call and the dedup check.
        // Otherwise broadcast stays true.
        if (lastClientExists) {
            LayerClientImpl layerClient = LayerClientImpl.a();
            if (layerClient != null) {
                // This result is applied only after the empty-message check below, so it never
                // stops the listener call.
                broadcast = layerClient.A();

                // The listener is called before the dedup and empty-message checks, so it also
                // receives duplicate and message-less pushes. This happens only when userId
                // equals authManager.h().
                if (userId != null && layerClient.y() != null) {  // skipped if no push listener
                    AuthManager authManager = layerClient.f();
                    if ((authManager != null) && userId.equals(authManager.h())) {
                        Bundle pushBundle = buildPushBundle(conversationId, messageId, message, sound, origin);
                        // Only the listener's bundle carries the user id; the app broadcast
                        // bundle does not.
                        pushBundle.putString(PUBLIC_KEY_USER_ID, userId.toString());

                        // Notify the GcmListener
                        layerClient.y().a(layerClient, pushBundle);
                    }
                }
            }

            if (userId != null) {
                // Check for duplicates
                if (messageId != null && !pushDedup.a(userId, messageId)) {
                    if (Log.a(2)) Log.a(logTag, "Aborting broadcast due to deduplication.");
                    return;
                }
            }
        }

        // Pushes without a message are not broadcast.
        if (message == null || message.isEmpty()) {
            if (Log.a(2)) Log.a(logTag, "Aborting broadcast due to empty message.");
            return;
        }

        // Allow the LayerClient to prevent the broadcast if desired
        if (!broadcast) {
            if (Log.a(2)) Log.a(logTag, "Aborting broadcast due to LayerClient suppressing broadcast.");
            return;
        }

        Bundle pushBundle = buildPushBundle(conversationId, messageId, message, sound, origin);
        // setPackage limits delivery to this app's own receivers. FLAG_INCLUDE_STOPPED_PACKAGES
        // also reaches the app while it is in the stopped state.
        String pkg = context.getApplicationContext().getPackageName();

        // Build and broadcast the push
        Intent mIntent = new Intent(PUSH_ACTION)
                .setPackage(pkg)
                .putExtras(pushBundle)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Log.a(2)) Log.a(logTag, "Broadcasting " + PUSH_ACTION + " to " + pkg + ".");
        context.sendBroadcast(mIntent);
    }

    /**
     * Null values are left out, so receivers see a missing key rather than a null entry. The
     * source key is always set.
     */
    private static Bundle buildPushBundle(Uri conversationId, Uri messageId, String message, String sound, Origin origin) {
        Bundle pushBundle = new Bundle();
        if (conversationId != null) {
            pushBundle.putParcelable(PUBLIC_KEY_CONVERSATION_ID, conversationId);
        }
        if (messageId != null) {
            pushBundle.putParcelable(PUBLIC_KEY_MESSAGE_ID, messageId);
        }
        if (message != null) {
            pushBundle.putString(PUBLIC_KEY_MESSAGE, message);
        }
        if (sound != null) {
            pushBundle.putString(PUBLIC_KEY_SOUND, sound);
        }
        pushBundle.putString(PUBLIC_KEY_SOURCE, origin.getValue());
        return pushBundle;
    }

    public enum Origin {
        /**
         * These strings are what receivers read under PUBLIC_KEY_SOURCE, so changing them changes
         * the public bundle.
         */
        GCM("GCM"), LAYER("Layer");

        private final String value;

        Origin(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }
    }
}

/*
 * Handles incoming cloud-messaging intents and turns Layer pushes into an app-local broadcast.
 * onHandleIntent filters the intent and reads the user ID, alert, sound and event URL. It then
 * hands them to broadcastPush, which also serves pushes from the Layer origin. broadcastPush marks
 * the matching client instance and drops repeats through a shared dedup store. It skips pushes
 * without an alert, or pushes for a client with flag 2 set, and otherwise sends the
 * "com.calroto.sdk.PUSH" broadcast to the app's own package.
 */
package com.calroto.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.utils.KeyValuesDedup;
import com.calroto.sdk.messaging.Message;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Static, so repeats are tracked across all intents and all callers of broadcastPush.
     */
    private static final KeyValuesDedup<UUID, Uri> recentIdsDedup = new KeyValuesDedup<UUID, Uri>(30000);

    public enum Origin {
        GCM("GCM"),
        LAYER("Layer");

        /**
         * This label is written as the "layer-source" extra.
         */
        private final String label;

        private Origin(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Empty extras, a non-message type or a missing "user-id" each end handling with no
            // broadcast; the finally block still releases the wake lock.
            if (extras.isEmpty()) {
                return;
            }
            if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                return;
            }
            String s;
            if ((s = intent.getStringExtra("user-id")) == null) {
                return;
            }
            // A malformed user ID throws here and skips the broadcast, but the wake lock is still
            // released.
            UUID userId = UUID.fromString(s);

            String alert = extras.containsKey("alert") ? extras.getString("alert") : null;
            String soundName = extras.containsKey("sound") ? extras.getString("sound") : null;

            Uri conversationId = null;
            Uri messageId = null;
            if (extras.containsKey("layer")) {
                try {
                    JSONObject json = new JSONObject(extras.getString("layer"));
                    if (json.has("event_url")) {
                        // The first ID extracted from the event URL is used as the conversation
                        // UUID, while the message URI is the full event URL.
                        String[] ids = ChangeableUri.UriTemplate.PERM_MESSAGE.extractIds(json.getString("event_url"));
                        messageId = Uri.parse(json.getString("event_url"));
                        conversationId = ChangeableUri.permConversationUri(UUID.fromString(ids[0]));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            broadcastPush(getApplicationContext(), userId, conversationId, messageId, alert, soundName, Origin.GCM);
        } finally {
            // Release the wake lock from GcmBroadcastReceiver
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    public static void broadcastPush(Context context, UUID userId, Uri conversationId, Uri messageId, String alert, String soundName, Origin source) {
        boolean hasFlagAutomaticPushNotifications = false;
        // Without a user ID, neither the instance lookup nor the dedup check runs, so every such
        // push that has an alert is broadcast.
        if (userId != null) {
            if (!LayerClientImpl.instancesByUserId.isEmpty()) {
                LayerClientImpl instance = LayerClientImpl.instancesByUserId.get(userId);
                if (instance != null) {
                    // Only pushes from the GCM origin mark the instance as having received one.
                    if (source.equals(Origin.GCM)) instance.setGcmPushReceived(true);
                }
                hasFlagAutomaticPushNotifications = hasFlagAutomaticPushNotifications || (instance != null && instance.hasFlag(2));
            }
            // This check runs before the alert test, so pushes without an alert are recorded too.
            if (!recentIdsDedup.addUnique(userId, messageId)) {
                return;
            }
        }
        
        // Nothing is broadcast when the alert is null or empty, or when the client has flag 2.
        if (alert != null && !alert.isEmpty()) {
            if (hasFlagAutomaticPushNotifications) {
                return;
            }
        } else {
            return;
        }

        Bundle extras = buildPushExtras(conversationId, messageId, alert, soundName, source);

        String applicationPackage = context.getApplicationContext().getPackageName();
        // The broadcast is limited to the app's own package. FLAG_INCLUDE_STOPPED_PACKAGES lets it
        // reach the app even when the app is in the stopped state.
        Intent pushIntent = new Intent("com.calroto.sdk.PUSH")
                .setPackage(applicationPackage)
                .putExtras(extras)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(pushIntent);
    }

    /**
     * Null values are left out of the bundle; the source label is always present.
     */
    private static Bundle buildPushExtras(Uri conversationId, Uri messageId, String alert, String soundName, Origin source) {
        Bundle extras = new Bundle();
        if (conversationId != null) {
            extras.putParcelable("layer-conversation-id", conversationId);
        }
        if (messageId != null) {
            extras.putParcelable("layer-message-id", messageId);
        }
        if (alert != null) {
            extras.putString(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey(), alert);
        }
        if (soundName != null) {
            extras.putString(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey(), soundName);
        }
        extras.putString("layer-source", source.toString());
        return extras;
    }
}

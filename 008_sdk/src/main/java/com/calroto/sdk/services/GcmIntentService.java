package com.calroto.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.c.i;
import com.calroto.sdk.messaging.Message;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service which is invoked when a GCM message is received.  It synchronizes the matching active
 * LayerClient and, unless push notifications are suppressed for that client, sends a broadcast
 * intent with the action "com.calroto.sdk.PUSH" carrying the alert, sound, Conversation ID and
 * Message ID.
 */
public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        // The name labels the worker thread. Intents are handled one at a time on it.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All work sits inside try so that the finally block releases the wake lock on every path.
        // This includes exceptions that escape, such as from UUID.fromString.
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // Intents without extras are ignored. The call also unparcels the Bundle before keys
            // are read.
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    String userId = intent.getStringExtra("user-id");
                    String contentAvailableStr = intent.getStringExtra("content-available");

                    // A missing, non-numeric or out-of-range value counts as 0, which suppresses
                    // all further handling.
                    int contentAvailable = parseIntSafely(contentAvailableStr);

                    // Neither sync nor broadcast happens unless both a user-id and a positive
                    // content-available are present.
                    boolean shouldBroadcast = (userId != null && contentAvailable > 0);

                    String alert = null;
                    String sound = null;
                    Uri conversationUri = null;
                    Uri messageUri = null;

                    if (shouldBroadcast) {
                        // Parse out bundle key
                        if (extras.containsKey("alert")) {
                            alert = extras.getString("alert");
                        }

                        // Parse out bundle key
                        if (extras.containsKey("sound")) {
                            sound = extras.getString("sound");
                        }

                        // Parse out bundle key
                        if (extras.containsKey("layer")) {
                            try {
                                JSONObject layerData = new JSONObject(extras.getString("layer"));

                                // Parse out JSONObject bundle key
                                if (layerData.has("event_url")) {

                                    // Isolate the UUID of the Conversation from the Message URL
                                    String rawMessageId = layerData.getString("event_url");
                                    // Only the first element of the split event_url is used as the
                                    // Conversation UUID. If it is not a valid UUID,
                                    // IllegalArgumentException escapes the JSONException catch.
                                    String conversationId = i.a_2.PERM_MESSAGE.a(layerData.getString("event_url"))[0];

                                    messageUri = Uri.parse(rawMessageId);
                                    conversationUri = i.a(UUID.fromString(conversationId));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Context context = getApplicationContext();

                        boolean isSuppressed = false;

                        // userId is non-null here because of shouldBroadcast. A malformed value
                        // still throws IllegalArgumentException.
                        UUID uuid = UUID.fromString(userId);
                        if (uuid != null && LayerClientImpl.activeClients != null && !LayerClientImpl.activeClients.isEmpty()) {
                            LayerClientImpl client = LayerClientImpl.activeClients.get(uuid);
                            if (client != null) {
                                // Sync runs whenever a client matches the user-id, even if the
                                // alert is empty or the notification ends up suppressed.
                                client.synchronize(true);

                                // Check for hint that push notifications are disabled
                                if (client.isFlagEnabled(2)) {
                                    isSuppressed = true;
                                }

                            }
                        }

                        // Broadcast the push notification unless it is suppressed.
                        if (alert != null && !alert.isEmpty() && !isSuppressed) {
                            // Look up and build a bundle for extras.
                            Bundle sendBundle = new Bundle();

                            if (conversationUri != null) {
                                sendBundle.putParcelable("layer-conversation-id", conversationUri);
                            }
                            if (messageUri != null) {
                                sendBundle.putParcelable("layer-message-id", messageUri);
                            }
                            if (alert != null) {
                                sendBundle.putString(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey(), alert);
                            }
                            if (sound != null) {
                                sendBundle.putString(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey(), sound);
                            }

                            // Launch the intent for broadcast.
                            Intent messageIntent = new Intent("com.calroto.sdk.PUSH");
                            // Limits delivery to receivers in this app's own package.
                            messageIntent.setPackage(context.getPackageName());
                            messageIntent.putExtras(sendBundle);

                            // Without this flag, a package in the stopped state would not receive
                            // the broadcast.
                            messageIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                            // Send the broadcast that includes the flag for inclusion of stopped packages.
                            context.sendBroadcast(messageIntent);
                        }
                    }
                }
            }
        } finally {
            //Always release the wakelock
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * A null or unparseable string, or one beyond int range, returns 0 instead of throwing.
     */
    private static int parseIntSafely(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (Exception e) { /* no-op */ }
        return 0;
    }
}

/*
 * Runs the SDK client against a local MessagingService under Robolectric to check how push data
 * reaches the app. The tests cover three paths. Registration delivers a GCM token to the service.
 * A GCM intent handled by GcmIntentService yields exactly one app-local broadcast. A live stream
 * event from another user is stored, acknowledged and broadcast, but not broadcast once an
 * Activity has been set up. setUp starts a fresh service, points the client at it through
 * preferences and signs in "alice" through the challenge listener. await and pushes let the tests
 * wait on main-looper work and read back the broadcasts sent so far.
 */
package com.calroto.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.client.SignedInTransport;
import com.calroto.transport.client.Transport;
import com.calroto.transport.config.ConfigResolver;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.thrift.sync.EventType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Google Cloud Messaging registration and pushes, and the live event stream. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MessagingService service;
    private LayerClient client;
    private Application app;

    @Before
    public void setUp() throws Exception {
        service = new MessagingService();
        service.start();
        app = RuntimeEnvironment.getApplication();
        // Fixes the device's ANDROID_ID before the client is created.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Points the client at this test's service: the three URLs go into the "client_config"
        // preferences under ConfigResolver's keys, and commit() writes them synchronously before
        // LayerClient.newInstance runs.
        app.getSharedPreferences("client_config", Context.MODE_PRIVATE).edit()
                .putString(ConfigResolver.AUTHENTICATION_URL_KEY, service.getAuthenticationUrl())
                .putString(ConfigResolver.CERTIFICATES_URL_KEY, service.getCertificatesUrl())
                .putString(ConfigResolver.SYNC_URL_KEY, service.getSyncUrl())
                .commit();
        client = LayerClient.newInstance(app, UUID.randomUUID(), "sender-1");
        // Each challenge nonce is answered with an identity token the service signs for "alice".
        // The other callbacks stay empty because setUp only waits on isAuthenticated.
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            @Override public void onAuthenticationChallenge(LayerClient c, String nonce) {
                c.answerAuthenticationChallenge(service.identityToken("alice", nonce));
            }
            @Override public void onAuthenticated(LayerClient c, String userId) { }
            @Override public void onDeauthenticated(LayerClient c) { }
            @Override public void onAuthenticationError(LayerClient c, LayerException e) { }
        });
        // connect and then authenticate lead to the challenge callback above. await then blocks
        // until isAuthenticated is true, or fails setUp after about 10 s.
        client.connect();
        client.authenticate();
        await(client::isAuthenticated);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps (400 × 25 ms = 10 s), draining the main looper each
     * round so work posted to the main thread can run. The final idle and check let a condition
     * that turned true at the last moment pass, while one still false fails with the message.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition within 10 s", condition.getAsBoolean());
    }

    /**
     * Robolectric records every broadcast for the whole test, so the list grows with each test
     * step. Only intents with action "com.calroto.sdk.PUSH" are kept, in the order they were sent.
     */
    private List<Intent> pushes() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.calroto.sdk.PUSH".equals(i.getAction())).collect(Collectors.toList());
    }

    /** Alice starts a conversation with Bob; Bob replies on the stream with a push alert. */
    private UUID conversationWithBob() throws Exception {
        // Alice's first message creates the conversation at the service once it is sent. get(0)
        // relies on bob belonging to just this one stream, which holds for a fresh service.
        Message hello = Message.newInstance(Conversation.newInstance("bob"), new MessagePartImpl("text/plain", "hi".getBytes()));
        client.sendMessage(hello);
        await(hello::isSent);
        return service.getStreamIds("bob").get(0);
    }

    private int replyFromBob(UUID stream) throws Exception {
        // Bob signs in on a separate Transport, so the reply is posted as another user.
        Transport bob = SignedInTransport.signIn(service, "bob");
        // Waits until alice's client has opened a push channel at the service, so bob's reply is
        // posted while she is listening on the live stream.
        await(() -> service.getPushCount("alice") > 0);
        Event reply = new Event();
        reply.setType(EventType.MESSAGE);
        reply.setPreceding_seq(1);
        reply.setContent_types(Arrays.asList("text/plain"));
        reply.setInlineContentPartBytes(Arrays.asList("hello".getBytes()));
        // The alert text and sound name travel as transient metadata under the reserved keys. The
        // tests read them back as "layer-push-message" and "layer-push-sound".
        Map<String, ByteBuffer> push = new HashMap<>();
        push.put(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey(), ByteBuffer.wrap("Bob: hello".getBytes()));
        push.put(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey(), ByteBuffer.wrap("ding".getBytes()));
        reply.setTransient_metadata(push);
        // The seq the service gives bob's event, which the caller uses to build the expected
        // message URI.
        return bob.postEvent(stream, reply);
    }

    @Test
    public void theGcmTokenReachesTheService() throws Exception {
        // The await itself is the assertion: exactly one push token for alice must reach the
        // service within 10 s.
        await(() -> service.getPushTokens("alice").size() == 1);
    }

    @Test
    public void aGcmMessageIsBroadcastOnce() throws Exception {
        // The stream id is random and never created at the service. The expected conversation and
        // message URIs are built from it and seq 3.
        UUID stream = UUID.randomUUID();
        Uri messageId = ChangeableUri.permMessageUri(stream, 3);
        // Builds a GCM delivery by hand. It has the RECEIVE action, this client's layer user id,
        // the alert and sound, and a "layer" JSON whose event_url is the message URI.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("user-id", ((LayerClientImpl) client).getLayerUserId().toString())
                .putExtra("alert", "Bob: hello")
                .putExtra("sound", "ding")
                .putExtra("layer", new JSONObject().put("event_url", messageId.toString()).toString());
        // The receiver must start GcmIntentService. The test checks the started component, then
        // builds that service itself with the same intent and calls onHandleIntent directly.
        new GcmBroadcastReceiver().onReceive(app, gcm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        GcmIntentService gcmService = Robolectric.buildService(GcmIntentService.class, started).create().get();
        // The same delivery is handled a second time, and the size check below requires that it
        // still yields only one broadcast.
        gcmService.onHandleIntent(started);
        gcmService.onHandleIntent(started);

        List<Intent> pushes = pushes();
        assertEquals(1, pushes.size());
        Intent push = pushes.get(0);
        // The broadcast is limited to the app's own package. Its conversation id is the
        // conversation URI of the message's stream.
        assertEquals(app.getPackageName(), push.getPackage());
        assertEquals(ChangeableUri.permConversationUri(stream), push.getParcelableExtra("layer-conversation-id"));
        assertEquals(messageId, push.getParcelableExtra("layer-message-id"));
        assertEquals("Bob: hello", push.getStringExtra("layer-push-message"));
        assertEquals("ding", push.getStringExtra("layer-push-sound"));
        // "GCM" marks this path, while the live-stream test expects "Layer".
        assertEquals("GCM", push.getStringExtra("layer-source"));
    }

    @Test
    public void aLiveMessageInTheBackgroundIsStoredAckedAndBroadcast() throws Exception {
        UUID stream = conversationWithBob();
        int seq = replyFromBob(stream);
        Conversation conversation = client.getConversations().get(0);
        // Waits for all three at once: both messages stored (alice's hello and bob's reply), one
        // broadcast, and at least one ack at the service.
        await(() -> client.getMessages(conversation).size() == 2 && pushes().size() == 1 && service.getAckCount() > 0);
        // Index 1 is bob's reply, the second message in the conversation.
        assertEquals("hello", new String(client.getMessages(conversation).get(1).getMessageParts().get(0).getData()));
        Intent push = pushes().get(0);
        assertEquals(ChangeableUri.permMessageUri(stream, seq), push.getParcelableExtra("layer-message-id"));
        assertEquals("Bob: hello", push.getStringExtra("layer-push-message"));
        assertEquals("Layer", push.getStringExtra("layer-source"));
    }

    @Test
    public void aLiveMessageInTheForegroundIsNotBroadcast() throws Exception {
        // Builds an Activity and runs it through its setup lifecycle before bob's reply arrives.
        Robolectric.buildActivity(Activity.class).setup();
        UUID stream = conversationWithBob();
        replyFromBob(stream);
        Conversation conversation = client.getConversations().get(0);
        // Waits for the reply to be stored and acknowledged, but not for any broadcast.
        await(() -> client.getMessages(conversation).size() == 2 && service.getAckCount() > 0);
        // The extra 200 ms and looper idle give a late broadcast time to show up, so a count of
        // zero means none was sent rather than none sent yet.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pushes().size());
    }
}

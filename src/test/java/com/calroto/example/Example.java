/*
 * Runs one client session against a MessagingService started on this machine: it writes the device
 * id and the three endpoint URLs where the client reads its settings, creates a LayerClient,
 * connects and authenticates by answering the nonce challenge, sends one message to bob, then
 * prints every conversation and its messages. Each asynchronous step is awaited by pumping the
 * Robolectric main looper, where the client's callbacks are run.
 */
package com.calroto.example;

import android.content.Context;
import android.provider.Settings;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.config.ConfigResolver;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's part, as an example: run with {@code mvn -B test -Dtest=Example}. Robolectric is
 * the Android host; the stand-in service on this machine replaces the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        MessagingService service = new MessagingService();
        service.start();
        Context context = RuntimeEnvironment.getApplication();

        // The device id Android gives the app, and the service endpoints the client is to use
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // Written and committed synchronously before the client is created, under ConfigResolver's
        // key names, so the values are in place when the client starts.
        context.getSharedPreferences("client_config", Context.MODE_PRIVATE).edit()
                .putString(ConfigResolver.AUTHENTICATION_URL_KEY, service.getAuthenticationUrl())
                .putString(ConfigResolver.CERTIFICATES_URL_KEY, service.getCertificatesUrl())
                .putString(ConfigResolver.SYNC_URL_KEY, service.getSyncUrl())
                .commit();

        // A random app id gives each run a fresh app; LayerClientTest shows a null app id is
        // refused with IllegalArgumentException.
        LayerClient client = LayerClient.newInstance(context, UUID.randomUUID(), null);
        client.registerConnectionListener(new LayerConnectionListener() {
            @Override public void onConnectionConnected(LayerClient c) { System.out.println("Connected"); }
            @Override public void onConnectionDisconnected(LayerClient c) { System.out.println("Disconnected"); }
            @Override public void onConnectionError(LayerClient c, LayerException e) { System.out.println("Connection error: " + e); }
        });
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            // Authentication goes on only after this answer; LayerClientTest checks that the
            // challenge comes before onAuthenticated.
            @Override public void onAuthenticationChallenge(LayerClient c, String nonce) {
                // The app's own backend makes the identity token for its user and the nonce
                c.answerAuthenticationChallenge(service.identityToken("alice", nonce));
            }
            @Override public void onAuthenticated(LayerClient c, String userId) { System.out.println("Authenticated as " + userId); }
            @Override public void onDeauthenticated(LayerClient c) { System.out.println("Deauthenticated"); }
            @Override public void onAuthenticationError(LayerClient c, LayerException e) { System.out.println("Authentication error: " + e); }
        });
        // Both calls return at once; the challenge and every listener call arrive later, on the
        // main looper that waitFor pumps.
        client.connect();
        client.authenticate();
        // Before this point sendMessage would be refused with a NOT_AUTHENTICATED LayerException,
        // as LayerClientTest shows.
        waitFor(client::isAuthenticated);

        Conversation conversation = Conversation.newInstance("bob");
        Message message = Message.newInstance(conversation, new MessagePartImpl("text/plain", "Hello, Bob".getBytes()));
        // Sending is asynchronous; isSent turns true only later, once the callbacks have run.
        client.sendMessage(message);
        waitFor(message::isSent);

        for (Conversation c : client.getConversations()) {
            System.out.println("Conversation " + c.getId() + " with " + c.getParticipants());
            for (Message m : client.getMessages(c)) {
                for (MessagePart part : m.getMessageParts()) {
                    System.out.println("  #" + m.getIndex() + " " + m.getSentByUserId() + ": " + new String(part.getData())
                            + (m.isSent() ? " (sent)" : ""));
                }
            }
        }
        service.stop();
    }

    /** The host's main loop runs the client's callbacks until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, each draining the main looper's queue
        // before sleeping so background work can go on.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition met during the last round still passes.
        if (!condition.getAsBoolean()) throw new IllegalStateException("Timed out");
    }
}

/*
 * Drives ConnectionManager and AuthManager against a real Transport and Authentication pointed at
 * an in-process MessagingService. Each callback pushes a marker into a blocking queue, and next()
 * waits for the next marker, so a test can assert the order of callbacks that arrive later. setUp
 * builds a ServiceConfig from the running service's URLs and one TransportContext that both
 * Authentication and Transport share.
 */
package com.calroto.sdk.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.persistence.TransportPersistence;
import com.calroto.sdk.internal.utilities.AndroidCryptoFactory;
import com.calroto.sdk.internal.utils.statemachine.AuthManager;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.client.StreamEvent;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportContext;
import com.calroto.transport.client.TransportListener;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.util.URLs;

import java.net.URL;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connection and authentication management against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionAndAuthManagerTest {
    private MessagingService service;
    private Authentication auth;
    private Transport transport;
    /**
     * Carries callback markers to the test thread: strings, exceptions, the nonce, the
     * authenticated tuple and the user id.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        service = new MessagingService();
        service.start();
        // The three endpoints all come from the service started just above.
        ServiceConfig config = new ServiceConfig() {
            @Override public URL getCertificatesUrl() { return URLs.create(service.getCertificatesUrl()); }
            @Override public URL getAuthenticationUrl() { return URLs.create(service.getAuthenticationUrl()); }
            @Override public URL getSyncUrl() { return URLs.create(service.getSyncUrl()); }
        };
        TransportContext context = new TransportContext(UUID.randomUUID(), "device-1", "0.8.7", "test-agent");
        auth = new Authentication(context, config, new TransportPersistence(RuntimeEnvironment.getApplication()), new AndroidCryptoFactory());
        // The listener ignores stream events and transport exceptions, because these tests watch
        // only the manager callbacks.
        transport = new Transport(context, config, auth, 0, 0, new TransportListener() {
            @Override public void onStreamEvent(UUID streamId, StreamEvent event, String ackToken) { }
            @Override public void onTransportException(Exception e) { }
        });
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Waits up to 10 seconds and fails if no callback arrives in that time.
     */
    private Object next() throws InterruptedException {
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("callback within 10 s", event);
        return event;
    }

    @Test
    public void connectionManagerConnectsAndDisconnects() throws Exception {
        ConnectionManager manager = new ConnectionManager(transport, new ConnectionManager.Callback() {
            // Always reports the network as available.
            @Override public boolean isNetworkConnected() { return true; }
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onError(LayerException exception) { events.add(exception); }
        });
        // connect returns while the manager is still connecting, and onConnected arrives later
        // through the queue.
        manager.connect();
        assertTrue(manager.isConnecting());
        assertEquals("connected", next());
        // The transport counts connections above zero while connected and exactly 0 after the
        // disconnect.
        assertTrue(transport.getConnectionCount() > 0);
        manager.disconnect();
        assertEquals("disconnected", next());
        assertEquals(Integer.valueOf(0), transport.getConnectionCount());
    }

    @Test
    public void authManagerAnswersTheChallengeAndEndsTheSession() throws Exception {
        // Connects the transport directly, without a ConnectionManager.
        transport.connect();
        AuthManager manager = new AuthManager(transport, auth);
        manager.setCallback(new AuthManager.Callback() {
            @Override public boolean shouldAuthenticate() { return true; }
            @Override public void onSessionExpired() { events.add("expired"); }
            @Override public void onChallenge(String nonce) { events.add(nonce); }
            @Override public void onAuthenticated(String userId, UUID layerUserId, AuthManager.AuthType authType) {
                events.add(new Object[]{userId, layerUserId, authType});
            }
            @Override public void onDeauthenticated(UUID layerUserId) { events.add(layerUserId); }
            @Override public void onError(LayerException exception) { events.add(exception); }
        });
        assertFalse(manager.isAuthenticated());

        // authenticate leads to onChallenge with a nonce. The service then issues an identity
        // token for alice bound to that nonce, and answering the challenge with it leads to
        // onAuthenticated.
        manager.authenticate();
        String nonce = (String) next();
        manager.answerChallenge(service.identityToken("alice", nonce));
        Object[] authenticated = (Object[]) next();
        assertEquals("alice", authenticated[0]);
        assertEquals(manager.getLayerUserId(), authenticated[1]);
        // A first login for this user is reported as AuthType NEW.
        assertEquals(AuthManager.AuthType.NEW, authenticated[2]);
        assertTrue(manager.isAuthenticated());
        assertEquals("alice", manager.getUserId());

        UUID layerUserId = manager.getLayerUserId();
        // deauthenticate reports onDeauthenticated with the same user id that was assigned when
        // alice authenticated.
        manager.deauthenticate();
        assertEquals(layerUserId, next());
        assertFalse(manager.isAuthenticated());
    }
}

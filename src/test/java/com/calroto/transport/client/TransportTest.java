/*
 * Tests Transport and Authentication directly against a local MessagingService under Robolectric,
 * without the SDK client. Each test gets a fresh service and a Transport from transport(config),
 * whose Authentication saves to TransportPersistence on the Robolectric application. Listener
 * callbacks feed challenge nonces and pushed stream events into the nonces and pushed queues,
 * which the tests poll with a 5 s timeout. Sign-in always follows the same order: connect,
 * authenticate returning 401, answer the queued nonce, then authenticate returning 200. The tests
 * then check event round trips, refused identity tokens, and the mapping of 404 and 503 responses
 * onto TransportException codes.
 */
package com.calroto.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calroto.sdk.internal.persistence.TransportPersistence;
import com.calroto.sdk.internal.utilities.AndroidCryptoFactory;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.thrift.sync.EventType;
import com.calroto.transport.util.URLs;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transport against the stand-in service: certificate, challenge, session, streams, events and push. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private MessagingService service;
    private TransportPersistence persistence;
    private Authentication auth;
    private Transport transport;
    /**
     * Filled by the challenge listener, one nonce per challenge.
     */
    private final LinkedBlockingQueue<String> nonces = new LinkedBlockingQueue<>();
    /**
     * Each onStreamEvent is queued as {streamId, event, ackToken}, in arrival order. The tests
     * cast the three entries back by position.
     */
    private final LinkedBlockingQueue<Object[]> pushed = new LinkedBlockingQueue<>();

    /**
     * Three separate URLs let a test move authentication and sync to another server while
     * certificates stay at the service.
     */
    static ServiceConfig config(String auth, String certificates, String sync) {
        return new ServiceConfig() {
            @Override public URL getCertificatesUrl() { return URLs.create(certificates); }
            @Override public URL getAuthenticationUrl() { return URLs.create(auth); }
            @Override public URL getSyncUrl() { return URLs.create(sync); }
        };
    }

    private Transport transport(ServiceConfig config) {
        TransportContext context = new TransportContext(UUID.randomUUID(), "device-1", "0.8.7", "test-agent");
        // Kept in a field so tests can read the saved TLS credentials and session directly.
        persistence = new TransportPersistence(RuntimeEnvironment.getApplication());
        auth = new Authentication(context, config, persistence, new AndroidCryptoFactory());
        auth.setChallengeListener(nonces::add);
        return new Transport(context, config, auth, 2, 500, new TransportListener() {
            @Override public void onStreamEvent(UUID streamId, StreamEvent event, String ackToken) {
                pushed.add(new Object[]{streamId, event, ackToken});
            }
            @Override public void onTransportException(Exception e) { }
        });
    }

    @Before
    public void setUp() throws Exception {
        service = new MessagingService();
        service.start();
        transport = transport(config(service.getAuthenticationUrl(), service.getCertificatesUrl(), service.getSyncUrl()));
    }

    @After
    public void tearDown() {
        transport.cancelPush();
        service.stop();
    }

    /**
     * Follows the sign-in order, asserting both statuses. If no nonce arrives within 5 s,
     * identityToken gets null.
     */
    private void signIn(String userId) throws Exception {
        transport.connect();
        assertEquals(401, transport.authenticate());
        auth.answerChallenge(service.identityToken(userId, nonces.poll(5, TimeUnit.SECONDS)));
        assertEquals(200, transport.authenticate());
    }

    @Test
    public void connectsAuthenticatesAndExchangesEvents() throws Exception {
        transport.connect();
        // connect alone has to fetch and store the TLS credentials.
        assertNotNull("certificate obtained", persistence.getTLSCredentials());
        assertTrue(transport.getConnectionCount() > 0);

        assertEquals(401, transport.authenticate());
        String nonce = nonces.poll(5, TimeUnit.SECONDS);
        assertNotNull(nonce);
        // A 401 challenge alone leaves no session saved.
        assertNull(persistence.getSession());
        auth.answerChallenge(service.identityToken("alice", nonce));
        assertEquals(200, transport.authenticate());
        Authentication.Session session = persistence.getSession();
        assertEquals("alice", session.getUserId());
        assertNotNull(session.getLayerUserId());

        UUID streamId = transport.createStream().getStreamId();
        // The creator is the only member of a new stream.
        assertEquals(Arrays.asList("alice"), List.copyOf(service.getMembers(streamId)));
        transport.beginPush();
        assertTrue(transport.isPushEnabled());
        // beginPush has returned and isPushEnabled is true, but the service may not have seen the
        // channel yet. So this polls up to 400 × 25 ms = 10 s for it.
        for (int i = 0; i < 400 && service.getPushCount("alice") == 0; i++) Thread.sleep(25);
        assertEquals("push channel open", 1, service.getPushCount("alice"));

        Event message = new Event();
        message.setType(EventType.MESSAGE);
        message.setContent_types(Arrays.asList("text/plain"));
        message.setInlineContentPartBytes(Arrays.asList("hi".getBytes()));
        // The first event of a new stream gets seq 0.
        assertEquals(0, transport.postEvent(streamId, message));

        Event fetched = transport.getEvent(streamId, 0);
        assertEquals(EventType.MESSAGE, fetched.getType());
        assertEquals("alice", fetched.getCreator_id());
        assertEquals("hi", new String(fetched.getInlineContentPartBytes().get(0)));

        List<Stream> streams = transport.getUserStreams();
        assertEquals(1, streams.size());
        assertEquals(streamId, streams.get(0).getStreamId());
        // The stream's seq is that of its last event, 0 after one post.
        assertEquals(0, streams.get(0).getSeq());

        // Alice is a member with an open push channel, so the event posted above must arrive on
        // it. push[2] is the ack token to return.
        Object[] push = pushed.poll(5, TimeUnit.SECONDS);
        assertNotNull("event pushed", push);
        assertEquals(streamId, push[0]);
        assertEquals(EventType.MESSAGE, ((StreamEvent) push[1]).type);
        assertEquals("alice", ((StreamEvent) push[1]).creatorUserId);
        transport.ack((String) push[2]);
        // Acknowledging the one pushed event raises the service's ack count from 0 to 1.
        assertEquals(1, service.getAckCount());

        // Deauthenticating returns 200. Push is cancelled afterwards, and isPushEnabled then reads
        // false.
        assertEquals(200, transport.deauthenticate());
        transport.cancelPush();
        assertTrue(!transport.isPushEnabled());
    }

    @Test
    public void identityTokensThatDoNotAnswerTheChallengeAreRefused() throws Exception {
        transport.connect();
        assertEquals(401, transport.authenticate());
        nonces.poll(5, TimeUnit.SECONDS);
        try {
            // A string that is not a token at all is rejected by answerChallenge itself with
            // IllegalArgumentException.
            auth.answerChallenge("not-a-token");
            fail("malformed token taken");
        } catch (IllegalArgumentException expected) {
        }
        // This token is well formed and signed, but its nonce was never issued. The next
        // authenticate stays 401, no session is saved, and a fresh nonce arrives.
        auth.answerChallenge(service.identityToken("alice", "a nonce the service never issued"));
        assertEquals(401, transport.authenticate());
        assertNull(persistence.getSession());
        assertNotNull("a new challenge", nonces.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedRequestsBecomeTransportExceptions() throws Exception {
        signIn("alice");
        UUID streamId = transport.createStream().getStreamId();
        try {
            // A new stream has no events, so seq 5 is past its end. The 404 has to map to
            // NOT_FOUND with category UNRECOVERABLE_SPECIFIED.
            transport.getEvent(streamId, 5);
            fail("missing event fetched");
        } catch (TransportException e) {
            assertEquals(StatusCode.NOT_FOUND, e.getStatusCode());
            assertEquals(StatusCode.StatusCategory.UNRECOVERABLE_SPECIFIED, e.getCode().getStatus());
        }

        // Port 0 lets the system pick a free port. Every request gets 503, and a length of -1
        // sends no body.
        HttpServer unavailable = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        unavailable.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        try {
            String base = "http://localhost:" + unavailable.getAddress().getPort() + "/";
            // Only authentication and sync move to the 503 server; certificates are still fetched
            // from the MessagingService. createStream then has to fail with SERVICE_UNAVAILABLE in
            // category RECOVERABLE_SERVER.
            transport.setConfig(config(base, service.getCertificatesUrl(), base));
            transport.createStream();
            fail("stream created by an unavailable service");
        } catch (TransportException e) {
            assertEquals(StatusCode.SERVICE_UNAVAILABLE, e.getStatusCode());
            assertEquals(StatusCode.StatusCategory.RECOVERABLE_SERVER, e.getCode().getStatus());
        } finally {
            // Stopping in finally, with no delay, frees the port even when an assertion above
            // fails.
            unavailable.stop(0);
        }
    }
}

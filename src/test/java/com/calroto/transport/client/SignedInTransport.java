/*
 * Builds a Transport that is already signed in as a named user at a MessagingService, so a test
 * can post events as a second user. signIn wires a ServiceConfig from the service's URLs, an
 * Authentication whose session and TLS credentials are held only in fields of an anonymous
 * AuthPersistence, and a Transport whose listener ignores every callback. It connects and calls
 * authenticate once to raise a challenge. It then answers the captured nonce with the service's
 * identity token and requires the second authenticate to return 200.
 */
package com.calroto.transport.client;

import static org.junit.Assert.assertEquals;

import com.calroto.sdk.internal.utilities.AndroidCryptoFactory;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.auth.AuthPersistence;
import com.calroto.transport.auth.AuthTLSCredentials;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.util.URLs;

import java.net.URL;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: a user's transport, signed in at the stand-in service, with its session kept in memory. */
public final class SignedInTransport {
    private SignedInTransport() {
    }

    /**
     * The certificate and authentication URLs always come from the service. The sync URL is passed
     * in, so a caller can point sync somewhere else.
     */
    public static ServiceConfig config(MessagingService service, String syncUrl) {
        return new ServiceConfig() {
            @Override public URL getCertificatesUrl() { return URLs.create(service.getCertificatesUrl()); }
            @Override public URL getAuthenticationUrl() { return URLs.create(service.getAuthenticationUrl()); }
            @Override public URL getSyncUrl() { return URLs.create(syncUrl); }
        };
    }

    public static Transport signIn(MessagingService service, String userId) throws Exception {
        TransportContext context = new TransportContext(UUID.randomUUID(), "device-" + userId, "0.8.7", "test-agent");
        ServiceConfig config = config(service, service.getSyncUrl());
        Authentication auth = new Authentication(context, config, new AuthPersistence() {
            private Authentication.Session session;
            private AuthTLSCredentials credentials;
            @Override public void saveSession(Authentication.Session s) { session = s; }
            @Override public Authentication.Session getSession() { return session; }
            @Override public void saveTLSCredentials(AuthTLSCredentials c) { credentials = c; }
            @Override public AuthTLSCredentials getTLSCredentials() { return credentials; }
        }, new AndroidCryptoFactory());
        // The challenge listener queues each nonce. poll waits up to 5 s and gives null if none
        // came, in which case the identity token is built with a null nonce.
        LinkedBlockingQueue<String> nonces = new LinkedBlockingQueue<>();
        auth.setChallengeListener(nonces::add);
        Transport transport = new Transport(context, config, auth, 0, 0, new TransportListener() {
            @Override public void onStreamEvent(UUID streamId, StreamEvent event, String ackToken) { }
            @Override public void onTransportException(Exception e) { }
        });
        transport.connect();
        // The status of this first call is not checked; it serves only to raise the challenge.
        transport.authenticate();
        auth.answerChallenge(service.identityToken(userId, nonces.poll(5, TimeUnit.SECONDS)));
        assertEquals(200, transport.authenticate());
        return transport;
    }
}

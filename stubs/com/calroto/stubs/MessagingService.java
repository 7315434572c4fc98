/*
 * Stand-in for the messaging service, which cannot be had here: a small working replacement that
 * keeps its state in memory and computes every answer from the requests. It serves the config,
 * signs the client's certificate request, authenticates with a nonce challenge and an identity
 * token, issues sessions, keeps streams and their events, push tokens, and streams new events on
 * the push channel with ack tokens. Bodies are thrift TCompactProtocol structs, as the client
 * speaks them. Start it with new MessagingService().start() on a free localhost port.
 */
package com.calroto.stubs;

import com.calroto.transport.auth.Crypto;
import com.calroto.transport.auth.ExternalIdentityToken;
import com.calroto.transport.thrift.sync.Event;
import com.calroto.transport.thrift.sync.EventType;
import com.calroto.transport.thrift.sync.PushToken;
import com.calroto.transport.thrift.sync.Stream;
import com.calroto.transport.util.UUIDUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONObject;

/**
 * serve routes each request by path and method; apart from the config, certificate and challenge
 * routes and GET /sync/, it needs a session token that init stored in sessions. init answers a
 * request without an accepted identity token with 401 and a fresh nonce, and verifiedUser removes
 * that nonce when it accepts a token, so one nonce admits one login. post numbers an event by the
 * stream's event count under the stream's lock, then queues a framed record with a new ack token
 * on the open Push of each member. A Push read blocks on its queue, keeping the chunked push
 * response open; an ack from the token's user moves it from unacked to acked.
 */
public class MessagingService extends NanoHTTPD {
    private static final String MEDIA_TYPE = "application/vnd.layer.messaging+thrift;version=3";
    private static final String REALM = "messaging";
    private static final Pattern SESSION = Pattern.compile("Layer session-token=\"([^\"]*)\"");
    private static final Pattern IDENTITY = Pattern.compile("Layer realm=\"[^\"]*\", app-id=\"([^\"]*)\", identity-token=\"([^\"]*)\"");

    /** The thrift Response struct, named apart from NanoHTTPD's Response. */
    private static class Reply extends com.calroto.transport.thrift.sync.Response {
    }

    /** A session the service issued. */
    private static class Session {
        final UUID layerUserId;
        final String userId;

        Session(UUID layerUserId, String userId) {
            this.layerUserId = layerUserId;
            this.userId = userId;
        }
    }

    /** A stream with its events; event i has seq i. */
    private static class StoredStream {
        final Stream stream = new Stream();
        final List<Event> events = new ArrayList<Event>();
    }

    /** One open push channel: the records still to be streamed on it. */
    private static class Push extends InputStream {
        final Session session;
        final LinkedBlockingQueue<byte[]> records = new LinkedBlockingQueue<byte[]>();
        private byte[] current = new byte[0];
        private int position;

        Push(Session session) {
            this.session = session;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (position == current.length) {
                try {
                    current = records.take();
                    position = 0;
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            int count = Math.min(length, current.length - position);
            System.arraycopy(current, position, buffer, offset, count);
            position += count;
            return count;
        }
    }

    private final KeyPair caKeys;
    private final KeyPair providerKeys;
    private final UUID providerKeyId = UUID.randomUUID();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, UUID> layerUserIds = new ConcurrentHashMap<String, UUID>();
    private final Map<UUID, StoredStream> streams = new ConcurrentHashMap<UUID, StoredStream>();
    private final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, String> unacked = new ConcurrentHashMap<String, String>();
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private final List<Push> pushes = new CopyOnWriteArrayList<Push>();
    private int certificateSerial = 1;

    public MessagingService() throws Exception {
        super("localhost", 0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        providerKeys = generator.generateKeyPair();
    }

    /** Listens on a free localhost port. */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    public String getBaseUrl() {
        return "http://localhost:" + getListeningPort();
    }

    public String getConfigUrl() {
        return getBaseUrl() + "/conf";
    }

    public String getAuthenticationUrl() {
        return getBaseUrl() + "/auth";
    }

    public String getCertificatesUrl() {
        return getBaseUrl() + "/certificates";
    }

    public String getSyncUrl() {
        return getBaseUrl() + "/sync/";
    }

    /**
     * The identity token an app's own backend makes for its user, answering the given nonce.
     */
    public String identityToken(String userId, String nonce) {
        ExternalIdentityToken token = new ExternalIdentityToken();
        token.setKeyId(providerKeyId);
        token.setProviderId(providerKeyId);
        token.setUserId(userId);
        token.setNonce(nonce);
        token.setKeyPair(providerKeys);
        return token.toJWS();
    }

    /** @return the stream's member ids, or null for an unknown stream */
    public Set<String> getMembers(UUID streamId) {
        StoredStream stored = streams.get(streamId);
        return stored == null ? null : new HashSet<String>(stored.stream.getMember_ids());
    }

    /** @return the stream's events in order, or null for an unknown stream */
    public List<Event> getEvents(UUID streamId) {
        StoredStream stored = streams.get(streamId);
        if (stored == null) return null;
        synchronized (stored) {
            return new ArrayList<Event>(stored.events);
        }
    }

    /** @return the ids of the streams the user belongs to */
    public List<UUID> getStreamIds(String userId) {
        List<UUID> ids = new ArrayList<UUID>();
        for (Map.Entry<UUID, StoredStream> entry : streams.entrySet()) {
            if (entry.getValue().stream.getMember_ids().contains(userId)) ids.add(entry.getKey());
        }
        return ids;
    }

    /** @return the push tokens the user's devices registered */
    public Set<String> getPushTokens(String userId) {
        Set<String> tokens = pushTokens.get(userId);
        return tokens == null ? new HashSet<String>() : new HashSet<String>(tokens);
    }

    /** @return how many push channels the user opened (a closed one stays counted) */
    public int getPushCount(String userId) {
        int count = 0;
        for (Push push : pushes) {
            if (push.session.userId.equals(userId)) count++;
        }
        return count;
    }

    /** @return how many pushed events were acknowledged */
    public int getAckCount() {
        return acked.size();
    }

    @Override
    public NanoHTTPD.Response serve(IHTTPSession request) {
        try {
            byte[] body = readBody(request);
            String uri = request.getUri();
            Method method = request.getMethod();
            if (uri.equals("/conf") && method == Method.GET) return config();
            if (uri.equals("/certificates") && method == Method.POST) return certificate(body);
            if (uri.equals("/auth/init") && method == Method.GET) return init(request);
            if (uri.equals("/auth/session") && method == Method.DELETE) return endSession(request);
            if (uri.startsWith("/sync/")) return sync(request, method, uri.substring("/sync".length()), body);
            return status(Status.NOT_FOUND);
        } catch (Exception e) {
            e.printStackTrace();
            return status(Status.INTERNAL_ERROR);
        }
    }

    private static byte[] readBody(IHTTPSession request) throws IOException {
        String length = request.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(request.getInputStream()).readFully(body);
        return body;
    }

    private NanoHTTPD.Response config() throws Exception {
        JSONObject json = new JSONObject();
        json.put("authentication_url", getAuthenticationUrl());
        json.put("certificates_url", getCertificatesUrl());
        json.put("sync_url", getSyncUrl());
        return newFixedLengthResponse(Status.OK, "application/json", json.toString());
    }

    /** Signs the client's certificate request with the service's CA key. */
    private synchronized NanoHTTPD.Response certificate(byte[] body) throws Exception {
        String csrPem = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("csr");
        PKCS10CertificationRequest csr = Crypto.validateCsr(csrPem);
        Date now = new Date();
        PublicKey publicKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=messaging service CA"),
                BigInteger.valueOf(certificateSerial++), now, new Date(now.getTime() + 86400000L), csr.getSubject(), publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
        JSONObject json = new JSONObject();
        json.put("certificate", Base64.getEncoder().encodeToString(certificate));
        return newFixedLengthResponse(Status.OK, "application/json", json.toString());
    }

    /**
     * Without an identity token: 401 with a new nonce. With one whose signature verifies and whose
     * nonce was issued and not used: a session for its user. A valid session is confirmed.
     */
    private NanoHTTPD.Response init(IHTTPSession request) throws Exception {
        String authorization = request.getHeaders().get("authorization");
        Session current = session(request);
        if (current != null) return withSession(status(Status.OK), sessionToken(authorization), current);
        Matcher identity = authorization == null ? null : IDENTITY.matcher(authorization);
        if (identity != null && identity.matches()) {
            String userId = verifiedUser(identity.group(2));
            if (userId != null) {
                Session session = new Session(layerUserId(userId), userId);
                String token = UUID.randomUUID().toString();
                sessions.put(token, session);
                return withSession(status(Status.OK), token, session);
            }
        }
        String nonce = UUID.randomUUID().toString();
        nonces.add(nonce);
        NanoHTTPD.Response challenge = status(Status.UNAUTHORIZED);
        challenge.addHeader("WWW-Authenticate", "Layer realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
        return challenge;
    }

    private NanoHTTPD.Response withSession(NanoHTTPD.Response response, String token, Session session) {
        response.addHeader("x-layer-user-id", session.layerUserId.toString());
        response.addHeader("x-layer-session-token", token);
        response.addHeader("x-layer-session-ttl", "3600");
        return response;
    }

    /** @return the token's user if it is signed by the provider key and answers an open nonce */
    private String verifiedUser(String jws) {
        try {
            String[] parts = jws.split("[.]");
            if (parts.length != 3) return null;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(providerKeys.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
            ExternalIdentityToken token = ExternalIdentityToken.fromJWS(jws);
            if (token.getUserId() == null || token.getUserId().isEmpty()) return null;
            if (token.getExpiresDate().before(new Date())) return null;
            return nonces.remove(token.getNonce()) ? token.getUserId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private UUID layerUserId(String userId) {
        UUID id = layerUserIds.get(userId);
        if (id == null) {
            layerUserIds.putIfAbsent(userId, UUID.randomUUID());
            id = layerUserIds.get(userId);
        }
        return id;
    }

    private static String sessionToken(String authorization) {
        Matcher matcher = authorization == null ? null : SESSION.matcher(authorization);
        return matcher != null && matcher.matches() ? matcher.group(1) : null;
    }

    private Session session(IHTTPSession request) {
        String token = sessionToken(request.getHeaders().get("authorization"));
        return token == null ? null : sessions.get(token);
    }

    private NanoHTTPD.Response endSession(IHTTPSession request) {
        String token = sessionToken(request.getHeaders().get("authorization"));
        if (token == null || sessions.remove(token) == null) return status(Status.UNAUTHORIZED);
        return thrift(new Reply());
    }

    private NanoHTTPD.Response sync(IHTTPSession request, Method method, String path, byte[] body) throws Exception {
        if (path.equals("/") && method == Method.GET) return thrift(new Reply());
        Session session = session(request);
        if (session == null) return status(Status.UNAUTHORIZED);
        String[] parts = path.substring(1).split("/");
        if (path.equals("/streams") && method == Method.POST) {
            StoredStream stored = new StoredStream();
            UUID id = UUID.randomUUID();
            stored.stream.setStream_id(UUIDUtils.toBytes(id)).setSeq(-1).setVersion(1);
            stored.stream.setMember_ids(ConcurrentHashMap.<String>newKeySet());
            stored.stream.getMember_ids().add(session.userId);
            streams.put(id, stored);
            return thrift(new Reply().setStream(stored.stream));
        }
        if (path.equals("/push") && method == Method.GET) return push(session);
        if (parts.length == 2 && parts[0].equals("acks") && method == Method.POST) {
            String user = unacked.remove(parts[1]);
            if (user == null || !user.equals(session.userId)) return status(Status.NOT_FOUND);
            acked.add(parts[1]);
            return thrift(new Reply());
        }
        if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("streams") && method == Method.GET) {
            if (!parts[1].equals(session.layerUserId.toString())) return status(Status.FORBIDDEN);
            Reply response = new Reply();
            response.setStreams(new ArrayList<Stream>());
            for (StoredStream stored : streams.values()) {
                if (stored.stream.getMember_ids().contains(session.userId)) response.getStreams().add(stored.stream);
            }
            return thrift(response);
        }
        if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("push_tokens") && method == Method.POST) {
            if (!parts[1].equals(session.layerUserId.toString())) return status(Status.FORBIDDEN);
            PushToken token = new PushToken();
            new TDeserializer(new TCompactProtocol.Factory()).deserialize(token, body);
            pushTokens.computeIfAbsent(session.userId, k -> ConcurrentHashMap.newKeySet()).add(token.getToken());
            return thrift(new Reply());
        }
        if (parts.length < 2 || !parts[0].equals("streams")) return status(Status.NOT_FOUND);
        StoredStream stored = streams.get(UUID.fromString(parts[1]));
        if (stored == null || !stored.stream.getMember_ids().contains(session.userId)) return status(Status.NOT_FOUND);
        if (parts.length == 2 && method == Method.GET) return thrift(new Reply().setStream(stored.stream));
        if (parts.length == 2 && method == Method.DELETE) {
            stored.stream.getMember_ids().remove(session.userId);
            return thrift(new Reply());
        }
        if (parts.length == 3 && parts[2].equals("events") && method == Method.POST) {
            Event event = new Event();
            new TDeserializer(new TCompactProtocol.Factory()).deserialize(event, body);
            return thrift(new Reply().setSeq(post(UUID.fromString(parts[1]), stored, event, session)));
        }
        if (parts.length == 4 && parts[2].equals("events") && method == Method.GET) {
            int seq = Integer.parseInt(parts[3]);
            synchronized (stored) {
                if (seq < 0 || seq >= stored.events.size()) return status(Status.NOT_FOUND);
                return thrift(new Reply().setEvent(stored.events.get(seq)));
            }
        }
        return status(Status.NOT_FOUND);
    }

    /** Stores the event under the stream's next seq, keeps the membership, and pushes it. */
    private int post(UUID streamId, StoredStream stored, Event event, Session session) {
        int seq;
        synchronized (stored) {
            seq = stored.events.size();
            event.setSeq(seq).setCreator_id(session.userId).setTimestamp(System.currentTimeMillis());
            stored.events.add(event);
            stored.stream.setSeq(seq);
            if (event.getType() == EventType.MEMBER_ADDED) stored.stream.getMember_ids().add(event.getMember_id());
            if (event.getType() == EventType.MEMBER_REMOVED) stored.stream.getMember_ids().remove(event.getMember_id());
        }
        for (Push push : pushes) {
            if (stored.stream.getMember_ids().contains(push.session.userId)) {
                String ackToken = UUID.randomUUID().toString();
                unacked.put(ackToken, push.session.userId);
                byte[] record = serialize(new Reply().setEvent(event));
                String head = ":path: /streams/" + streamId + "/events/" + seq + "\nx-layer-ack-token: " + ackToken
                        + "\ncontent-length: " + record.length + "\n\n";
                byte[] bytes = Arrays.copyOf(head.getBytes(StandardCharsets.UTF_8), head.length() + record.length);
                System.arraycopy(record, 0, bytes, head.length(), record.length);
                push.records.add(bytes);
            }
        }
        return seq;
    }

    /** Keeps the response open and streams each new event of the user's streams on it. */
    private NanoHTTPD.Response push(Session session) throws IOException {
        Push push = new Push(session);
        pushes.add(push);
        return newChunkedResponse(Status.OK, MEDIA_TYPE, push);
    }

    private static byte[] serialize(TBase<?, ?> struct) {
        try {
            return new TSerializer(new TCompactProtocol.Factory()).serialize(struct);
        } catch (TException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NanoHTTPD.Response thrift(TBase<?, ?> response) {
        byte[] body = serialize(response);
        return newFixedLengthResponse(Status.OK, MEDIA_TYPE, new ByteArrayInputStream(body), body.length);
    }

    private static NanoHTTPD.Response status(Status status) {
        return newFixedLengthResponse(status, MEDIA_TYPE, new ByteArrayInputStream(new byte[0]), 0);
    }
}

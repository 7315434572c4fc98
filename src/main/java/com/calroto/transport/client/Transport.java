package com.calroto.transport.client;

import com.calroto.transport.auth.Authentication;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.http.LayerHttp;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.messaging.Stream;
import com.calroto.transport.thrift.sync.PushToken;
import com.calroto.transport.thrift.sync.PushType;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.PushObserver;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TMemoryBuffer;

public class Transport {

    protected LayerHttp http;

    // Config
    private ServiceConfig config;
    private Authentication auth;
    private String pathBase;
    private SerializationFormat format;
    private String mediaType;
    private PushObserver pushObserver;
    private TransportListener pushCallback;
    private Call pushCall;
    private final int pushRetries;
    private final int pushRetryDelay;
    private int pushRetriesLeft;
    
    private boolean pushEnabled;
    private boolean pushReady;
    
    private static final String ACK_TOKEN_HEADER = "x-layer-ack-token";

    private static Pattern EVENT_PATH = Pattern.compile("/streams/(.+)/events/\\d+");

    /**
     * Wire format for request and response bodies
     */
    public enum SerializationFormat {
        JSON, COMPACT
    }
    
    PushObserver getPushObserver() {
        return pushObserver;
    }

    final Map<String, List<String>> baseHeaders() {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("Accept", Arrays.asList(new String [] {mediaType}));
        return headers;
    }
    
    protected LayerHttp generateHttp(String userAgent, Authentication auth) {
        return new LayerHttp(userAgent, auth);
    }

    /**
     * @param pushRetries how often a dropped push channel is opened again before it waits for the next request
     * @param pushRetryDelay milliseconds to wait before opening it again
     */
    public Transport(TransportContext context, ServiceConfig config, Authentication auth, int pushRetries, int pushRetryDelay, final TransportListener pushCallback) {
        this.config = config;
        this.http = generateHttp(context.getUserAgent(), auth);
        this.auth = auth;
        this.format = SerializationFormat.COMPACT;
        this.pushRetries = pushRetries;
        this.pushRetryDelay = pushRetryDelay;
        this.mediaType = getMediaType();
        this.pushEnabled = false;
        this.pushReady = false;
        this.pushCallback = pushCallback;
        
        this.pushObserver = new PushObserver() {
            @Override
            public boolean onPush(Response response) {
                try {
                    String path = response.header(":path");
                    if(path == null) {
                        throw new IllegalStateException("push with no path");
                    }
                    Matcher eventMatcher = EVENT_PATH.matcher(path);
                    if(eventMatcher.matches()) {
                        UUID streamId = UUID.fromString(eventMatcher.group(1));
                        com.calroto.transport.thrift.sync.Response eventResponse = parseBody(response);
                        pushCallback.onStreamEvent(streamId, new StreamEvent(eventResponse.getEvent()), response.header(ACK_TOKEN_HEADER));
                    } else {
                        throw new IllegalStateException("push from unexpected path " + path);
                    }
                } catch (Exception e) {
                    pushCallback.onTransportException(e);
                }
                return true;
            }
        };
    }

    public void setHostnameVerifier(HostnameVerifier verifier) {
        http.setHostnameVerifier(verifier);
    }

    /**
     * Obtains the client's credentials and opens a connection to the sync service.
     */
    public void connect() throws TransportException {
        try {
            http.connect();
            http.get(config.getSyncUrl(), path(""), baseHeaders()).body().close();
        } catch (IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
    }
    
    /**
     * Requests shutdown of transport: the push channel is closed until {@link #beginPush()} and idle
     * connections dropped.
     */
    public void disconnect() {
        cancelPush();
        http.requestShutdown();
    }

    /**
     * @return connections still busy once the idle ones are dropped, or {@code null} if not connected
     */
    public Integer getPendingCount() {
        http.requestShutdown();
        return http.getConnectionCount();
    }
    
    /**
     * Reconnect and update anything as needed when the config changes.
     * 
     * @param config the new config
     */
    public void setConfig(ServiceConfig config) throws IOException {
        // Tell the authentication object about the new configuration
        this.config = config;
        auth.updateConfig(config);
        
        // Drop the old connection
        Call call = pushCall;
        if (call != null) {
            call.cancel();
        }
        pushReady = false;
        http.requestShutdown();
        
        // Don't keep the connection down
        http.connect();
        
        ensurePushReady();
    }
    
    /**
     * @return current number of connections
     */
    public Integer getConnectionCount() {
        return http.getConnectionCount();
    }

    private String getMediaType() {
        int layerVersion = 3; // Hard coded API version
        String baseType;
        switch(format) {
        case JSON:
            baseType = "json";
            break;
        case COMPACT:
            baseType = "thrift";
            break;
        default:
            throw new IllegalStateException("unknown serialization format");
        }
        return String.format("application/vnd.layer.messaging+%s;version=%d", baseType, layerVersion);
    }

    private TProtocolFactory getProtocolFactory() {
        switch(format) {
        case JSON:
            return new TJSONProtocol.Factory();
        case COMPACT:
            return new TCompactProtocol.Factory();
        default:
            throw new IllegalStateException("unknown serialization format");
        }
    }

    private TSerializer getSerializer() throws TException {
        return new TSerializer(getProtocolFactory());
    }

    private TDeserializer getDeserializer() throws TException {
        return new TDeserializer(getProtocolFactory());
    }

    private byte [] serializeInt(int i) throws TransportException {
        switch(format) {
        case JSON:
            return String.valueOf(i).getBytes();
        case COMPACT:
            try {
                TMemoryBuffer buffer = new TMemoryBuffer(4);
                getProtocolFactory().getProtocol(buffer).writeI32(i);
                return Arrays.copyOf(buffer.getArray(), buffer.length());
            } catch (TException e) {
                throw new TransportException(StatusCode.PROTOCOL_ERROR, e.getMessage());
            }
        default:
            throw new IllegalStateException("unknown serialization format");
        }
    }

    private String path(String suff) {
        return (pathBase == null ? "" : (pathBase+"/")) + suff;
    }

    /**
     * Deserializes the body of a successful response; any other status code throws.
     */
    private com.calroto.transport.thrift.sync.Response parseBody(Response result) throws TransportException {
        com.calroto.transport.thrift.sync.Response response = new com.calroto.transport.thrift.sync.Response();
        StatusCode code = StatusCode.fromStatusCode(result.code());
        
        if(code.getStatus() != StatusCode.StatusCategory.SUCCESS) {
            // Non-success response codes are turned into exceptions carrying the status code
            try {
                result.body().close();
            } catch(IOException e) {
                // Nothing more to release
            }
            throw new TransportException(code, "Got code " + result.code());
        }
        
        // An error set inside the deserialized response is also reported as an exception
        try {
            byte body[] = result.body().bytes();
            try {
                getDeserializer().deserialize(response, body);
                if(response.isSetError()) {
                    throw new TransportException(StatusCode.PROTOCOL_ERROR, response.getError().getCode(), response.getError().getMessage());
                }
                return response;
            } catch(TException e) {
                throw new TransportException(StatusCode.INVALID_RESPONSE, e.getMessage());
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
    }
    
    private synchronized void ensurePushReady() {
        try {
            if(pushEnabled && !pushReady) {
                beginPush();
            }
        } catch(TransportException te) {
            // No op
        }
    }

    /**
     * Perform initialization request: it is answered with a challenge, or with a session when the
     * challenge has been answered.
     *
     * @return the response code of the request
     */
    public int authenticate() throws TransportException {
        try {
            Response result = http.get(config.getAuthenticationUrl(), path("init"), baseHeaders());
            result.body().close();
            return result.code();
        } catch (IOException e) {
            // Catch io errors here like unable to resolve host.
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
    }

    /**
     * Ends the session at the service.
     *
     * @return the response code of the request
     */
    public int deauthenticate() throws TransportException {
        try {
            Response result = http.delete(config.getAuthenticationUrl(), path("session"), baseHeaders(), null);
            result.body().close();
            return result.code();
        } catch (IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void beginPush() throws TransportException {
        if (!pushEnabled) {
            pushRetriesLeft = pushRetries;
        }
        try {
            // Update push flags before the request is in flight
            pushReady = true;
            pushEnabled = true;
            pushCall = http.requestAsync(config.getSyncUrl(), LayerHttp.Method.GET, "push", baseHeaders(), null, pushObserver,
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException throwable) {
                        // Update push tracking
                        pushReady = false;
                        // Cannot throw here: report it, and open push again while retries are left
                        pushCallback.onTransportException(throwable);
                        if(pushEnabled && pushRetriesLeft-- > 0) {
                            try {
                                Thread.sleep(pushRetryDelay);
                            } catch (InterruptedException e) {
                                return;
                            }
                            ensurePushReady();
                        }
                    }
    
                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The push request finished, so push is no longer live
                        pushReady = false;
                    }
                });
        } catch (IOException e) {
            // Update push tracking
            pushReady = false;
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
    }

    /**
     * Closes the push channel; it is not opened again until {@link #beginPush()}.
     */
    public void cancelPush() {
        pushEnabled = false;
        pushReady = false;
        Call call = pushCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Acknowledges a pushed event.
     */
    public void ack(String ackToken) throws TransportException {
        Response result;
        try {
            result = http.post(config.getSyncUrl(), path(String.format("acks/%s", ackToken)), baseHeaders(),
                    RequestBody.create(MediaType.parse(mediaType), new byte[0]));
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
        parseBody(result);
    }


    public Stream createStream() throws TransportException {
        Response result;
        try {
            result = http.post(config.getSyncUrl(), path("streams"), baseHeaders(), RequestBody.create(MediaType.parse(mediaType), new byte[0]));
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();
        com.calroto.transport.thrift.sync.Response response = parseBody(result);

        return new Stream(response.getStream());
    }

    /**
     * Possible exception codes - unauthorized
     */
    public List<Stream> getUserStreams() throws TransportException {
        // There needs to be a session
        if(auth.getPersistence().getSession() == null) {
            throw new TransportException(StatusCode.UNAUTHORIZED);
        }
        Response result;
        try {
            result = http.get(config.getSyncUrl(), path(String.format(
                    "users/%s/streams",
                    auth.getPersistence().getSession().getLayerUserId().toString()
            )), baseHeaders());
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();

        List<Stream> streams = new ArrayList<Stream>();
        for (com.calroto.transport.thrift.sync.Stream stream : parseBody(result).getStreams()) {
            streams.add(new Stream(stream));
        }
        return streams;
    }


    public Stream getStream(UUID streamId) throws TransportException {
        Response result;
        try {
            result = http.get(config.getSyncUrl(), path(String.format("streams/%s", streamId.toString())), baseHeaders());
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();

        return new Stream(parseBody(result).getStream());
    }

    public void deleteStream(UUID streamId, int version) throws TransportException {
        try {
            RequestBody body = RequestBody.create(MediaType.parse(mediaType), serializeInt(version));
            Response result = http.delete(config.getSyncUrl(), path(String.format("streams/%s", streamId.toString())), baseHeaders(), body);
            parseBody(result);
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();
    }

    public Event getEvent(UUID streamId, int seq) throws TransportException {
        Response result;
        try {
            result = http.get(config.getSyncUrl(), path(String.format("streams/%s/events/%d", streamId.toString(), seq)), baseHeaders());
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();

        return new Event(parseBody(result).getEvent());
    }

    public int postEvent(UUID streamId, Event event) throws TransportException {
        Response result = null;
        try {
            Map<String, List<String>> headers = baseHeaders();
            RequestBody body = RequestBody.create(MediaType.parse(mediaType), getSerializer().serialize(event));
            result = http.post(config.getSyncUrl(), path(String.format("streams/%s/events", streamId.toString())), headers, body);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        } catch(TException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.INVALID_REQUEST, "Invalid Event object: " + e.getMessage());
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();
        
        return parseBody(result).getSeq();
    }

    /**
     * @param pushToken the device token, registered as a GCM token
     * @return true once the service holds the token
     */
    public boolean setPushToken(String pushToken) throws TransportException {
        // There needs to be a session
        if(auth.getPersistence().getSession() == null) {
            throw new TransportException(StatusCode.UNAUTHORIZED);
        }
        try {
            Map<String, List<String>> headers = baseHeaders();
            PushToken token = new PushToken(pushToken, PushType.GCM);
            RequestBody body = RequestBody.create(MediaType.parse(mediaType), getSerializer().serialize(token));
            Response result = http.post(config.getSyncUrl(), path(String.format("users/%s/push_tokens", auth.getPersistence().getSession().getLayerUserId().toString())), headers, body);
            parseBody(result);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        } catch(TException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.INVALID_REQUEST, "Invalid Event object: " + e.getMessage());
        }
    }

}

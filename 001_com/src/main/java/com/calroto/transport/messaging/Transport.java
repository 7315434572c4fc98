package com.calroto.transport.messaging;

import com.calroto.transport.auth.Authentication;
import com.calroto.transport.config.Config;
import com.calroto.transport.http.LayerHttp;
import com.calroto.transport.thrift.PushToken;
import com.calroto.transport.thrift.PushType;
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
    private Config config;
    private Authentication auth;
    private String pathBase;
    private SerializationFormat format;
    private String mediaType;
    private PushObserver pushObserver;
    private PushCallback pushCallback;
    
    private boolean pushEnabled;
    private boolean pushReady;
    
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

    public Transport(Config config, Authentication auth, String userAgent, SerializationFormat format, final PushCallback pushCallback) {
        this.config = config;
        this.http = generateHttp(userAgent, auth);
        this.auth = auth;
        this.format = format;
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
                        com.calroto.transport.thrift.Response eventResponse = parseBody(response);
                        pushCallback.onPushEvent(streamId, new Event(eventResponse.getEvent()));
                    } else {
                        throw new IllegalStateException("push from unexpected path " + path);
                    }
                } catch (Exception e) {
                    pushCallback.onPushError(e);
                }
                return true;
            }
        };
    }

    public void setHostnameVerifier(HostnameVerifier verifier) {
        http.setHostnameVerifier(verifier);
    }

    public void connect() throws IOException {
        http.connect();
    }
    
    /**
     * Requests shutdown of transport.
     */
    public void requestShutdown() {
        http.requestShutdown();
    }
    
    /**
     * Reconnect and update anything as needed when the config changes.
     * 
     * @param config the new config
     */
    public void reconnectWithConfig(Config config) throws IOException {
        // Tell the authentication object about the new configuration
        auth.updateConfig(config);
        
        // Drop the old connection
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

    private TSerializer getSerializer() {
        return new TSerializer(getProtocolFactory());
    }

    private TDeserializer getDeserializer() {
        return new TDeserializer(getProtocolFactory());
    }

    private byte [] serializeInt(int i) throws TransportException {
        switch(format) {
        case JSON:
            return String.valueOf(i).getBytes();
        case COMPACT:
            TMemoryBuffer buffer = new TMemoryBuffer(4);
            try {
                getProtocolFactory().getProtocol(buffer).writeI32(i);
            } catch (TException e) {
                throw new TransportException(StatusCode.PROTOCOL_ERROR, e.getMessage());
            }
            return buffer.getArray();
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
    private com.calroto.transport.thrift.Response parseBody(Response result) throws TransportException {
        com.calroto.transport.thrift.Response response = new com.calroto.transport.thrift.Response();
        StatusCode code = StatusCode.fromResponseCode(result.code());
        
        if(code.getStatus() != StatusCode.Status.SUCCESS) {
            // Non-success response codes are turned into exceptions carrying the status code
            throw new TransportException(code, "Got code " + result.code());
        }
        
        // An error set inside the deserialized response is also reported as an exception
        try {
            byte body[] = result.body().bytes();
            try {
                getDeserializer().deserialize(response, body);
                if(response.isSetError()) {
                    throw new TransportException(StatusCode.PROTOCOL_ERROR, response.getError().getMessage());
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
                setupPush();
            }
        } catch(TransportException te) {
            // No op
        }
    }

    /**
     * Perform initialization request.
     *
     * @return the response code of the request
     */
    public int init() throws TransportException {
        try {
            Response result = http.get(config.getAuthenticationUrl(), path("init"), baseHeaders());
            return result.code();
        } catch (IOException e) {
            // Catch io errors here like unable to resolve host.
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        }
    }

    public void setupPush() throws TransportException {
        try {
            // Update push flags before the request is in flight
            pushReady = true;
            pushEnabled = true;
            pushCallback.onPushConnectionEstablished();
            http.requestAsync(config.getMessagingUrl(), LayerHttp.Method.GET, "push", baseHeaders(), null, pushObserver,
                new Callback() {
                    @Override
                    public void onFailure(Request request, Throwable throwable) {
                        // Update push tracking
                        pushReady = false;
                        // Cannot throw here, so let the caller decide whether to restart
                        if(pushCallback.onPushConnectionDropped(throwable)) {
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
            // Let the caller decide whether to restart
            if(!pushCallback.onPushConnectionDropped(e)) {
                throw new TransportException(StatusCode.CONNECTION_ERROR);
            }
            ensurePushReady();
        }
    }


    public Stream createStream() throws TransportException {
        Response result;
        try {
            result = http.post(config.getMessagingUrl(), path("streams"), baseHeaders(), null);
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();
        com.calroto.transport.thrift.Response response = parseBody(result);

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
            result = http.get(config.getMessagingUrl(), path(String.format(
                    "users/%s/streams",
                    auth.getPersistence().getSession().getLayerUserId().toString()
            )), baseHeaders());
        } catch(IOException e) {
            throw new TransportException(StatusCode.CONNECTION_ERROR);
        }
        // Try get push ready async, no worries if fail
        ensurePushReady();

        List<Stream> streams = new ArrayList<Stream>();
        for (com.calroto.transport.thrift.Stream stream : parseBody(result).getStreams()) {
            streams.add(new Stream(stream));
        }
        return streams;
    }


    public Stream getStream(UUID streamId) throws TransportException {
        Response result;
        try {
            result = http.get(config.getMessagingUrl(), path(String.format("streams/%s", streamId.toString())), baseHeaders());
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
            Response result = http.delete(config.getMessagingUrl(), path(String.format("streams/%s", streamId.toString())), baseHeaders(), body);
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
            result = http.get(config.getMessagingUrl(), path(String.format("streams/%s/events/%d", streamId.toString(), seq)), baseHeaders());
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
            result = http.post(config.getMessagingUrl(), path(String.format("streams/%s/events", streamId.toString())), headers, body);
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
     */
    public void postPushToken(String pushToken) throws TransportException {
        try {
            Map<String, List<String>> headers = baseHeaders();
            PushToken token = new PushToken(pushToken, PushType.GCM);
            RequestBody body = RequestBody.create(MediaType.parse(mediaType), getSerializer().serialize(token));
            Response result = http.post(config.getMessagingUrl(), path(String.format("users/%s/push_tokens", auth.getPersistence().getSession().getLayerUserId().toString())), headers, body);
            parseBody(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.CONNECTION_ERROR, e.getMessage());
        } catch(TException e) {
            e.printStackTrace();
            throw new TransportException(StatusCode.INVALID_REQUEST, "Invalid Event object: " + e.getMessage());
        }
    }

}

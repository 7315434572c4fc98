package com.calroto.transport.http;

import com.calroto.transport.util.URLs;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.PushObserver;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;

import okio.BufferedSource;

/**
 * LayerHttp wraps the OkHttp implementation and simplifies settings within it that are required
 * by the Layer system
 */
public class LayerHttp {
    
    // Header constants
    private static final String AUTHORIZATION    = "Authorization";
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String USER_AGENT       = "User-Agent";
    private static final String CONTENT_LENGTH   = "Content-Length";
    
    // How many times we will try to reconnect on SSL failure
    private static final int RETRIES = 1;

    // Return value indicating the client hasn't been adequately authenticated
    private static final int UNAUTHORIZED     = 401;

    // HTTP methods
    public static enum Method {
        GET,
        PUT,
        POST,
        DELETE;
    }
    
    // Reference to the OkHttp client
    protected OkHttpClient mClient;
    
    // Supplies credentials and authentication and is notified of authentication results
    protected AuthenticationCallback mAuthCallback;

    // Applied to the OkHttp client
    protected HostnameVerifier mHostnameVerifier;
    
    // The user agent string that should be used with all requests
    private final String mUserAgent;

    /**
     * The verifier is kept so connect() can apply it to the client it builds; an existing client
     * is updated at once.
     */
    public void setHostnameVerifier(HostnameVerifier verifier) {
        mHostnameVerifier = verifier;
        if (mClient != null) {
            mClient.setHostnameVerifier(mHostnameVerifier);
        }
    }

    public LayerHttp(String userAgent, AuthenticationCallback authCallback) {
        mUserAgent = userAgent;
        mAuthCallback = authCallback;
    }

    /**
     * Establishes the connection and prepares the client for use
     * @throws java.io.IOException
     */
    public void connect() throws IOException {
        // Obtain the TLS credentials and create the client so it can obtain connections
        TLSCredentials tlsCredentials = mAuthCallback.onConnect();
        // Each connect() asks mAuthCallback for TLS credentials and replaces any existing client.
        mClient = generateClient(tlsCredentials);
        // generateClient is protected and may be overridden, so a null client is tolerated here;
        // call() then fails with Not connected.
        if (mClient != null && mHostnameVerifier != null) {
            mClient.setHostnameVerifier(mHostnameVerifier);
        }
    }
    
    /**
     * Tell the client it's time to close and clean up
     */
    public void requestShutdown() {
        // Evict the connection pool
        if (mClient != null && mClient.getConnectionPool() != null) {
            // Closes and drops the pooled connections; mClient itself is left in place.
            mClient.getConnectionPool().evictAll();
        }
    }
    
    /**
     * @return the current number of pooled connections or {@code null} if we are not connected
     */
    public Integer getConnectionCount() {
        if (mClient != null && mClient.getConnectionPool() != null) {
            return mClient.getConnectionPool().getConnectionCount();
        }
        
        return null;
    }
    
    /**
     * Generates and returns a Layer compatible SSL client with the specified TLS credentials.
     * @param tlsCredentials the TLS keypair to construct an SSL connection with
     * @return a properly configured Layer compatible OkHttpClient
     * @throws java.io.IOException
     */
    protected OkHttpClient generateClient(TLSCredentials tlsCredentials) throws IOException {

        // Obtain a socket factory with our keys
        LayerSocketFactory layerSocketFactory = new LayerSocketFactory(tlsCredentials);

        // Create client and assign default connection pool
        OkHttpClient client = new OkHttpClient()
                .setSslSocketFactory(layerSocketFactory)
                .setConnectionPool(new ConnectionPool(
                        5,
                        300000L))
                .setProtocols(Arrays.asList(Protocol.SPDY_3, Protocol.HTTP_1_1));

        // The pool keeps up to 5 idle connections, each for up to 300000 ms (5 minutes). SPDY/3 is
        // listed first with HTTP/1.1 as fallback, and OkHttp requires HTTP/1.1 to be in the
        // protocol list.
        return client;
    }
    
    /**
     * Convenience method to perform GETs
     * @param baseUrl the base URL to use
     * @param path the relative path to use
     * @param headers headers to set
     * @return response from {@link #request(URL, com.calroto.transport.http.LayerHttp.Method, String, java.util.Map, com.squareup.okhttp.RequestBody)}
     * @throws java.io.IOException
     */
    public Response get(URL baseUrl, String path, final Map<String,List<String>> headers) throws IOException {
        return request(baseUrl, Method.GET, path, headers, null);
    }

    /**
     * Convenience method to perform PUTs
     * @param baseUrl the base URL to use
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @return response from {@link #request(URL, com.calroto.transport.http.LayerHttp.Method, String, java.util.Map, com.squareup.okhttp.RequestBody)}
     * @throws java.io.IOException
     */
    public Response put(URL baseUrl, String path, final Map<String,List<String>> headers, final RequestBody body) throws IOException  {
        return request(baseUrl, Method.PUT, path, headers, body);
    }
    
    /**
     * Convenience method to perform POSTs
     * @param baseUrl the base URL to use
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @return response from {@link #request(URL, com.calroto.transport.http.LayerHttp.Method, String, java.util.Map, com.squareup.okhttp.RequestBody)}
     * @throws java.io.IOException
     */
    public Response post(URL baseUrl, String path, final Map<String,List<String>> headers, final RequestBody body) throws IOException {
        return request(baseUrl, Method.POST, path, headers, body);
    }

    /**
     * Convenience method to perform DELETEs
     * @param baseUrl the base URL to use
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @return response from {@link #request(URL, com.calroto.transport.http.LayerHttp.Method, String, java.util.Map, com.squareup.okhttp.RequestBody)}
     * @throws java.io.IOException
     */
    public Response delete(URL baseUrl, String path, final Map<String,List<String>> headers, final RequestBody body) throws IOException {
        return request(baseUrl, Method.DELETE, path, headers, body);
    }
    
    /**
     * Builds a Call for the given request without executing it.
     * @param baseUrl the base URL to use
     * @param method the HTTP method to employ
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @param pushObserver (optional) observer for pushed streams
     * @return the Call for this request, not yet executed
     * @throws java.io.IOException
     */
    public Call call(URL baseUrl, Method method, String path, final Map<String,List<String>> headers, final RequestBody body, PushObserver pushObserver) throws IOException {

        // If we don't have a client, we're screwed
        if (mClient == null) {
            // connect() must run first. Until then, or if the client came back null, every request
            // fails here.
            throw new IllegalStateException("Not connected");
        }

        // Resolve the path against the base URL
        URL url = URLs.appendPath(baseUrl, path);

        Request.Builder builder = new Request.Builder();

        // Set the HTTP method and optional body
        builder.method(method.name(), body);

        // Generate the URL
        builder.url(url);

        // Apply user-agent
        builder.addHeader(USER_AGENT, mUserAgent);

        // Request message authentication
        String newOauth = mAuthCallback.onAuthenticate();
        // onAuthenticate runs each time a Call is built, including on SSL retries. A null token
        // means no Authorization header is sent.
        if (newOauth != null) {
            builder.addHeader(AUTHORIZATION, newOauth);
        }

        // Apply arbitrary headers as necessary
        setHeaders(builder, headers);

        // The Call is only built, not executed, and no authentication callbacks run on its
        // response.
        return mClient.newCall(builder.build());

    }

    /**
     * It is the responsibility of code calling this function to care if this bit of data is a
     * challenge/response!
     * @param baseUrl the base URL to use
     * @param method the HTTP method to employ
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @param pushObserver (optional) observer for pushed streams
     * @param callback receives the response or failure
     * @return the enqueued Call
     * @throws java.io.IOException
     */
    public Call requestAsync(URL baseUrl, Method method, String path, final Map<String,List<String>> headers, final RequestBody body, final PushObserver pushObserver, final Callback callback) throws IOException {
        Call call = call(baseUrl, method, path, headers, body, pushObserver);
        // Unlike request(), this path gets no SSL retry and never reports headers or challenges to
        // mAuthCallback. The callback receives the raw response or failure.
        call.enqueue(pushObserver == null ? callback : new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The open response streams pushed responses, each as header lines, a blank line
                // and a Content-Length body; each is handed to the observer until the stream ends.
                BufferedSource source = response.body().source();
                try {
                    for (String line; response.isSuccessful() && (line = source.readUtf8Line()) != null; ) {
                        Response.Builder pushed = new Response.Builder().request(response.request())
                                .protocol(response.protocol()).code(200);
                        for (; !line.isEmpty(); line = source.readUtf8LineStrict()) {
                            int colon = line.indexOf(':', 1);
                            pushed.addHeader(line.substring(0, colon), line.substring(colon + 1).trim());
                        }
                        Response promise = pushed.build();
                        byte[] pushedBody = source.readByteArray(Long.parseLong(promise.header(CONTENT_LENGTH)));
                        pushObserver.onPush(pushed.body(ResponseBody.create(response.body().contentType(), pushedBody)).build());
                    }
                } catch (IOException e) {
                    // The stream was cut, or cancelled: its connection is released
                    response.body().close();
                    callback.onFailure(response.request(), e);
                    return;
                }
                callback.onResponse(response);
            }
        });
        return call;
    }

    /**
     * Performs the request with the given parameters and builds a response object.
     * This is a synchronous call and will not return from processing until a response has
     * been obtained, successful or otherwise.
     *
     * It is the responsibility of code calling this function to care if this bit of data is a
     * challenge/response!
     *
     * @param baseUrl the base URL to use
     * @param method the HTTP method to employ
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @return the Squareup Response object; if status code != 2xx, manage it.
     * @throws java.io.IOException
     */
    public Response request(URL baseUrl, Method method, String path, final Map<String,List<String>> headers, final RequestBody body) throws IOException  {
        // RETRIES is 1, so a request is attempted at most twice: once, and once more after an SSL
        // failure rebuilds the client.
        return request(baseUrl, method, path, headers, body, RETRIES);
    }
    
    /**
     * Performs the request with the given parameters and builds a response object.
     * This is a synchronous call.
     * 
     * It is the responsibility of code calling this function to care if this bit of data is a
     * challenge/response!
     * @param baseUrl the base URL to use
     * @param method the HTTP method to employ
     * @param path the relative path to use
     * @param headers headers to set
     * @param body (optional) body to add
     * @param retries number of reconnect attempts allowed on SSL failure
     * @return the Squareup Response object; if status code != 2xx, manage it.
     * @throws java.io.IOException
     */
    private Response request(URL baseUrl, Method method, String path, final Map<String,List<String>> headers, final RequestBody body, int retries) throws IOException  {
        // Only SSLException is retried; any other IOException from building or executing the call
        // propagates at once.
        try {

            Response response = call(baseUrl, method, path, headers, body, null).execute();

            // Success - use it or proceed toward parse failure
            if (response.code() != UNAUTHORIZED) {
                // Every status other than 401, including other 4xx and 5xx codes, counts as
                // authenticated, and all response headers are passed on. Each name maps to all its
                // values, so repeated headers are kept.
                Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
                for (String headerKey : response.headers().names()) {
                    responseHeaders.put(headerKey, response.headers().values(headerKey));
                }
                mAuthCallback.onAuthenticated(responseHeaders);
            }

            // Failed authentication - produce a new token
            else if (response.header(WWW_AUTHENTICATE) != null) {
                // A 401 without a WWW-Authenticate header triggers no callback. Either way the
                // response is returned for the caller to handle.
                mAuthCallback.onChallenge(response.header(WWW_AUTHENTICATE));
            }

            return response;
        }

        // SSL errors trigger retry connection looping
        catch (SSLException fail) {
            if (retries > 0) {
                TLSCredentials tlsCredentials = mAuthCallback.onConnectionError();
                mClient = generateClient(tlsCredentials);
                if (mClient != null && mHostnameVerifier != null) {
                    mClient.setHostnameVerifier(mHostnameVerifier);
                }
                // The whole call is rebuilt on the new client with one fewer retry, so recursion
                // depth is bounded by RETRIES. The same body is passed again.
                return request(baseUrl, method, path, headers, body, retries - 1);
            }
            
            // No retries left, SSL fault is fatal
            throw fail;
        }
    }

    /**
     * addHeader appends, so caller headers are added alongside User-Agent and Authorization rather
     * than replacing them. A list with several values yields one header line per value, and an
     * empty list adds nothing. headers must be non-null, even for get().
     */
    private void setHeaders (Request.Builder request, final Map<String,List<String>> headers) {
        for (Map.Entry<String,List<String>> item : headers.entrySet()) {
            for (String headerVal : item.getValue()) {
                request.addHeader(item.getKey(), headerVal);
            }
        }
    }
    
}

/*
 * Sends requests through the client held in mHttpClient, adding a fixed User-Agent and, when the
 * AuthCallback gives one, an Authorization header. connect() must run first, since buildCall
 * throws IllegalStateException while mHttpClient is null. get, post and delete go through
 * requestWithRetry, which passes a 401 challenge or the response headers to the callback. On
 * SSLException it refreshes credentials, rebuilds the client and tries once more. execute instead
 * passes the given e to the built call and returns that call.
 */
package com.calroto.transport.http;

import com.a.a.d;
import com.a.a.e;
import com.a.a.h;
import com.a.a.n;
import com.a.a.o;
import com.a.a.p;
import com.a.a.q;
import com.a.a.r;
import com.a.a.s;
import com.calroto.transport.util.UrlBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;

public final class HttpConnection {
    public enum HttpMethod {
        GET, PUT, POST, DELETE
    }

    private final String mUserAgent;
    protected AuthCallback mAuthCallback;
    protected n mHttpClient;
    /**
     * Kept so it can be applied again to every client built later by connect or by the SSL retry
     * path; null means none is set.
     */
    protected HostnameVerifier mHostnameVerifier;


    /**
     * May be called before connect; the verifier is stored and applied once a client exists.
     */
    public final void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
        if (mHttpClient != null) {
            mHttpClient.a(hostnameVerifier);
        }
    }

    public HttpConnection(String userAgent, AuthCallback authCallback) {
        mUserAgent = userAgent;
        mAuthCallback = authCallback;
    }

    public final void connect() throws IOException {
        Credentials creds = mAuthCallback.getCredentials();
        mHttpClient = createClient(creds);
        if (mHttpClient != null && mHostnameVerifier != null) {
            mHttpClient.a(mHostnameVerifier);
        }
    }

    public final void disconnect() {
        if (mHttpClient != null && mHttpClient.g() != null) {
            mHttpClient.g().c();
        }
    }

    public final Integer getRetryCount() {
        if (mHttpClient != null && mHttpClient.g() != null) {
            return mHttpClient.g().b();
        }
        return null;
    }

    /**
     * Builds a fresh client from a socket factory over creds, an h made from 5 and 300000L, and
     * the protocols SPDY_3 then HTTP_1_1. The verifier is not set here, so callers apply it again.
     */
    private static n createClient(Credentials creds) throws IOException {
        AuthSocketFactory factory = new AuthSocketFactory(creds);
        return new n()
            .a(factory)
            .a(new h(5, 300000L))
            .a(Arrays.asList(o.SPDY_3, o.HTTP_1_1));
    }

    public final s get(URL baseUrl, String path, Map<String, List<String>> headers) throws IOException {
        return request(baseUrl, HttpMethod.GET, path, headers, null);
    }

    public final s post(URL baseUrl, String path, Map<String, List<String>> headers, r body) throws IOException {
        return request(baseUrl, HttpMethod.POST, path, headers, body);
    }

    public final s delete(URL baseUrl, String path, Map<String, List<String>> headers, r body) throws IOException {
        return request(baseUrl, HttpMethod.DELETE, path, headers, body);
    }

    private d buildCall(URL baseUrl, HttpMethod method, String path, Map<String, List<String>> headers, r body, p pushObserver) throws IOException {
        if (mHttpClient == null) throw new IllegalStateException("Not connected");

        URL url = UrlBuilder.build(baseUrl, path);

        // Steps run in this order: method and body, URL, User-Agent, Authorization, then the
        // caller's headers, so caller headers are applied after the two fixed ones.
        q.a_2 builder = new q.a_2();
        builder.a(method.name(), body);
        builder.a(url);
        builder.b("User-Agent", mUserAgent);
        String authentication;
        if ((authentication = mAuthCallback.getAuthorization()) != null) {
            builder.b("Authorization", authentication);
        }
        addHeaders(builder, headers);
        if (pushObserver != null) {
            builder.a(pushObserver);
        }
        return mHttpClient.a(builder.a());
    }

    public final d execute(URL baseUrl, HttpMethod method, String path, Map<String, List<String>> headers, r body, p pushObserver, e callback) throws IOException {
        d call;
        (call = buildCall(baseUrl, method, path, headers, body, pushObserver)).a(callback);
        return call;
    }

    private s request(URL baseUrl, HttpMethod method, String path, Map<String, List<String>> headers, r body) throws IOException {
        return requestWithRetry(baseUrl, method, path, headers, body, 1);
    }

    private s requestWithRetry(URL baseUrl, HttpMethod method, String path, Map<String, List<String>> headers, r body, int retries) throws IOException {
        try {
            s response = buildCall(baseUrl, method, path, headers, body, null).a();
            // A 401 is still returned to the caller and is not retried; the callback only sees the
            // WWW-Authenticate value, and only when it is present.
            if (response.c() == 401) {
                if (response.a("WWW-Authenticate") != null) {
                    mAuthCallback.onAuthenticationChallenge(response.a("WWW-Authenticate"));
                }
            } else {
                // Every non-401 response sends onResponseHeaders a map from each name in e().b()
                // to what e().c(name) returns.
                Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
                for (String name : response.e().b()) {
                    responseHeaders.put(name, response.e().c(name));
                }
                mAuthCallback.onResponseHeaders(responseHeaders);
            }
            return response;
        } catch (SSLException e) {
            // request passes 1, so at most two attempts are made. A first SSLException with
            // retries 1 refreshes credentials, rebuilds mHttpClient and recurses with 0, and a
            // second SSLException is rethrown.
            if (retries > 0) {
                Credentials creds = mAuthCallback.refreshCredentials();
                mHttpClient = createClient(creds);
                if (mHttpClient != null && mHostnameVerifier != null) {
                    mHttpClient.a(mHostnameVerifier);
                }
                return requestWithRetry(baseUrl, method, path, headers, body, retries - 1);
            }
            throw e;
        } 
    }

    /**
     * Each value is added by its own b call, so an empty list adds nothing; a null map throws
     * NullPointerException.
     */
    private static void addHeaders(q.a_2 builder, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String headerVal : header.getValue()) {
                builder.b(header.getKey(), headerVal);
            }
        }
    }
}

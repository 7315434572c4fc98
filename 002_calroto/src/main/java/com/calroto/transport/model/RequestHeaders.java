/*
 * Holds the values sent with each request. applyHeaders writes two of them, the app id and the
 * user agent, onto an HTTP request builder, with null values sent as empty strings.
 */
package com.calroto.transport.model;

import com.http.client.HttpRequest;

import java.util.UUID;

@SuppressWarnings("unused")
public class RequestHeaders {
    private final UUID appId;
    private final String sessionId;
    private final Integer version = 8;
    private final String clientVersion;
    private final String userAgent;

    public RequestHeaders(UUID appId, String sessionId, String clientVersion, String userAgent) {
        this.appId = appId;
        this.sessionId = sessionId;
        this.clientVersion = clientVersion;
        this.userAgent = userAgent;
    }

    public UUID getAppId(){
        return appId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Turns null into "" so header() never receives a null value.
     */
    private static String toStringOrEmpty(Object o){
        if(o == null) return "";
        else          return o.toString();
    }

    /**
     * Returns the builder that the header calls return, so the caller can keep chaining.
     */
    public HttpRequest.Builder applyHeaders(HttpRequest.Builder builder) {
        return builder
                .header("LAYER-APP-ID", RequestHeaders.toStringOrEmpty(this.getAppId()))
                .header("User-Agent", RequestHeaders.toStringOrEmpty(this.getUserAgent()));
    }
}

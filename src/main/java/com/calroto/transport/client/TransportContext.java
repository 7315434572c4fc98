/*
 * Holds the app id, device id, version and user agent given at construction, each returned
 * unchanged by its getter except the version, which has none.
 */
package com.calroto.transport.client;

import java.util.UUID;

/**
 * Who the transport speaks for: the app, the device and the SDK build.
 */
public class TransportContext {
    private final UUID mAppId;
    private final String mDeviceId;
    private final String mVersion;
    private final String mUserAgent;

    public TransportContext(UUID appId, String deviceId, String version, String userAgent) {
        mAppId = appId;
        mDeviceId = deviceId;
        mVersion = version;
        mUserAgent = userAgent;
    }

    public UUID getAppId() {
        return mAppId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * ConfigResolver passes this through String.valueOf, so a null agent is sent in the header as
     * the text "null".
     */
    public String getUserAgent() {
        return mUserAgent;
    }
}

/*
 * Fixed fallback service endpoints: a static config-fetch URL plus the certificate, authentication
 * and sync URLs required by ServiceConfig, each built anew by URLs.create on every call.
 */
package com.calroto.sdk.internal.config;

import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.util.URLs;

import java.net.URL;

/**
 * Default service endpoints.
 */
public class DefaultConfig implements ServiceConfig {

    /**
     * Static, so callers can get the config location without an instance or any loaded config.
     */
    public static URL getConfigUrl() {
        return URLs.create("https://conf.service.example/conf");
    }

    @Override
    public final URL getCertificatesUrl() {
        return URLs.create("https://certs.service.example/certificates");
    }

    @Override
    public final URL getAuthenticationUrl() {
        return URLs.create("https://authn.service.example");
    }

    @Override
    public final URL getSyncUrl() {
        return URLs.create("https://sync.service.example/");
    }

}

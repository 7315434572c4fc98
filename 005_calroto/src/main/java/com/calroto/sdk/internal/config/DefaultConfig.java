/*
 * Fixed Config whose getters each build a new URL from a constant on every call. CONFIG_URL is
 * built only once, when the class loads.
 */
package com.calroto.sdk.internal.config;

import com.calroto.transport.config.Config;
import com.calroto.transport.util.UrlUtils;

import java.net.URL;

public final class DefaultConfig implements Config {
    public static final URL CONFIG_URL = UrlUtils.toUrl("https://server.example/client_configuration.json");

    @Override
    public final URL getApiUrl() {
        return UrlUtils.toUrl("https://server.example:7072/");
    }

    @Override
    public final URL getEndpointUrl() {
        return UrlUtils.toUrl("https://server.example:7072");
    }

    @Override
    public final URL getCertificatesUrl() {
        return UrlUtils.toUrl("https://server.example:5555/certificates");
    }
}

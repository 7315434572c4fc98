package com.calroto.transport.config;

import java.net.URL;

/**
 * The service endpoints the transport talks to.
 */
public interface ServiceConfig {
    URL getCertificatesUrl();

    URL getAuthenticationUrl();

    URL getSyncUrl();
}

package com.calroto.transport.http;

import javax.net.ssl.X509KeyManager;

/**
 * The client certificate and key presented in TLS.
 */
public interface TLSCredentials {
    X509KeyManager getKeyManager();
}

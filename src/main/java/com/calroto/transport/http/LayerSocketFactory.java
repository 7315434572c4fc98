/*
 * Builds an SSLSocketFactory once, from a TLS SSLContext, and forwards each overridden method to
 * it unchanged. When credentials are given, their X509 key manager supplies the client certificate
 * the sockets present; the trust managers and random source are left to the platform defaults by
 * passing null.
 */
package com.calroto.transport.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets that present the client's credentials and trust the system's certificate authorities.
 */
public class LayerSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory mFactory;

    public LayerSocketFactory(TLSCredentials credentials) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // With null credentials no key managers are passed, so the sockets present no client
            // certificate.
            KeyManager[] keyManagers = credentials == null ? null : new KeyManager[]{credentials.getKeyManager()};
            context.init(keyManagers, null, null);
            mFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS provider or a failed init is rethrown as IOException, keeping the
            // constructor's failure type the same as for network errors.
            throw new IOException("Could not set up TLS", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the one beneath.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return mFactory.createSocket(address, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}

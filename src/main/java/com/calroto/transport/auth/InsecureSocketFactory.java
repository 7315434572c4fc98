/*
 * Wraps a TLS SSLContext whose key managers come from an empty, freshly loaded key store and whose
 * trust managers come from getInsecureTrustManagers, then forwards every SSLSocketFactory method
 * to that context's socket factory. The constructor builds both fields in order, so mSSLFactory is
 * set before any createSocket call can run, and a setup failure throws rather than leaving a
 * half-built object.
 */
package com.calroto.transport.auth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is a trivial SSLSocketFactory that does NOT perform any certificate
 * verification.
 */
public class InsecureSocketFactory extends SSLSocketFactory {

    /**
     * Created once in the constructor and exposed through getSSLContext so callers can reuse the
     * same configured context.
     */
    private SSLContext mSSLContext;
    private SSLSocketFactory mSSLFactory;

    /**
     * Loading with a null stream and null password creates an empty key store, so the key managers
     * returned hold no client keys or certificates; load failures are rethrown as
     * KeyStoreException so the constructor only has to catch GeneralSecurityException subtypes.
     */
    protected KeyManager[] getKeymanagers() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            UnrecoverableKeyException, KeyStoreException {

        String algo = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algo);

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            ks.load(null, null);
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException(e);
        }

        kmf.init(ks, null);

        return kmf.getKeyManagers();
    }

    public InsecureSocketFactory() throws IOException {
        try {
            mSSLContext = SSLContext.getInstance("TLS");
            // Key managers are obtained before init; passing null for the SecureRandom makes the
            // context use its default source of randomness.
            mSSLContext.init(getKeymanagers(), getInsecureTrustManagers(), null);
            mSSLFactory = mSSLContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Every GeneralSecurityException from context lookup, key manager setup or init ends
            // here, wrapped with its cause.
            throw new IllegalStateException("Authentication failed", e);
        }
    }

    private TrustManager[] getInsecureTrustManagers() {
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        return new TrustManager[]{tm};
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mSSLFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSSLFactory.createSocket();
    }

    public SSLContext getSSLContext() {
        return mSSLContext;
    }

    /**
     * Cipher suite lists come straight from the wrapped context, so they follow the TLS provider's
     * defaults.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return mSSLFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mSSLFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return mSSLFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        return mSSLFactory.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return mSSLFactory.createSocket(address, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mSSLFactory.createSocket(address, port, localAddress, localPort);
    }


}

/*
 * Supplies the security factory objects asked for through SecurityProvider, each from the standard
 * Java security factory methods with a fixed algorithm name: RSA keys, X.509 certificates, X509
 * key managers and the platform's default keystore type.
 */
package com.calroto.sdk.internal.util;

import com.calroto.transport.crypto.SecurityProvider;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;

/**
 * {@link SecurityProvider} implementation.
 * The reference implementation of {@link SecurityProvider} is used as a centralized point
 * for security classes.
 */
public final class CryptoProvider implements SecurityProvider {

    @Override
    public final KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
        // Returns a new, uninitialised instance on each call; NoSuchAlgorithmException propagates
        // when no installed provider offers the algorithm.
        return KeyFactory.getInstance("RSA");
    }

    @Override
    public final KeyStore getKeyStore() throws KeyStoreException {
        // The keystore must still be loaded by the caller before it holds any entries.
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    @Override
    public final KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
        return KeyManagerFactory.getInstance("X509");
    }

    @Override
    public final KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance("RSA");
    }

    @Override
    public final CertificateFactory getCertificateFactory() throws CertificateException {
        return CertificateFactory.getInstance("X.509");
    }
}

/*
 * Supplies the JCA objects that the CryptoFactory interface asks for: RSA key factories and key
 * pair generators, a keystore of the platform's default type, an X509 key manager factory and an
 * X.509 certificate factory. Each call returns a new instance from the installed providers. A
 * lookup failure propagates as the declared checked exception.
 */
package com.calroto.sdk.internal.utils;

import com.calroto.transport.auth.CryptoFactory;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;

/**
 * Standard android implementation of {@link CryptoFactory}
 */
public class AndroidCryptoFactory implements CryptoFactory {
    @Override
    public final KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA");
    }

    @Override
    public final KeyStore createKeyStore() throws KeyStoreException {
        // The returned keystore must still be loaded by the caller before it can hold or return
        // entries.
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    @Override
    public final KeyManagerFactory createKeyManagerFactory() throws NoSuchAlgorithmException {
        return KeyManagerFactory.getInstance("X509");
    }

    @Override
    public final KeyPairGenerator createKeyPairGenerator() throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance("RSA");
    }

    @Override
    public final CertificateFactory createCertificateFactory() throws CertificateException {
        return CertificateFactory.getInstance("X.509");
    }
}

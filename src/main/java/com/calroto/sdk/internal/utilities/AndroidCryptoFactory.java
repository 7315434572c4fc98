/*
 * Hands the auth code its Java security objects through the CryptoFactory interface: RSA key
 * factories and key pair generators, a keystore of the platform default type, an X509 key manager
 * factory and an X.509 certificate factory. Each call asks the provider for a new instance, so
 * callers never share state through this class.
 */
package com.calroto.sdk.internal.utilities;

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
 * Factory class for interacting with the cryptographic library
 */
public class AndroidCryptoFactory implements CryptoFactory {
    @Override
    public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA");
    }

    @Override
    public KeyStore getKeyStoreInstance() throws KeyStoreException {
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    @Override
    public KeyManagerFactory getKeyManagerFactoryInstance() throws NoSuchAlgorithmException {
        // The algorithm name must be one the platform's provider knows, or
        // NoSuchAlgorithmException reaches the caller.
        return KeyManagerFactory.getInstance("X509");
    }

    @Override
    public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance("RSA");
    }

    @Override
    public CertificateFactory getCertificateFactoryInstance() throws CertificateException {
        return CertificateFactory.getInstance("X.509");
    }
}

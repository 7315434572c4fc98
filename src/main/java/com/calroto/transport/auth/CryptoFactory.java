package com.calroto.transport.auth;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;

/**
 * An interface for a class that can return the cryptographic objects needed
 * by the rest of the API.
 *
 */
public interface CryptoFactory {
    /**
     *
     * @return a KeyFactory for building keys for the current device's
     * cryptographic modules.
     * @throws NoSuchAlgorithmException
     *             if the provided architecture for cryptographic support cannot
     *             be satisfied
     */
    KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException;

    /**
     * @return a KeyStore object that can store cryptographic material
     * @throws KeyStoreException
     *             if the provided architecture for cryptographic support cannot
     *             be satisfied
     */

    KeyStore getKeyStoreInstance() throws KeyStoreException;

    /**
     * @return a CertificateFactory that can interpret certificates
     * @throws CertificateException
     *             if the provided architecture for cryptographic support cannot
     *             be satisfied
     */
    CertificateFactory getCertificateFactoryInstance()
            throws CertificateException;

    /**
     * @return a {@link javax.net.ssl.KeyManagerFactory} that can manage keys
     * for the provided device
     * @throws NoSuchAlgorithmException
     *             if the provided architecture for cryptographic modules cannot
     *             be satisfied
     */
    KeyManagerFactory getKeyManagerFactoryInstance()
            throws NoSuchAlgorithmException;

    /**
     * @return a {@link KeyPairGenerator} that can be used to create keys
     * @throws NoSuchAlgorithmException
     *             if the provided architecture for cryptographic modules cannot
     *             be satisfied
     */
    KeyPairGenerator getKeyPairGeneratorInstance()
            throws NoSuchAlgorithmException;
}

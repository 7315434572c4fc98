/*
 * Holds a client key pair and certificate, turns them into an X509 key manager for TLS, and
 * round-trips them through a text form of three Base64 fields joined by "|". fromBase64String
 * rebuilds the keys and certificate through Crypto with the given factory, reversing
 * toBase64String. Equality compares the encoded bytes of the certificate, public key and private
 * key, so two instances built from the same text are equal.
 */
package com.calroto.transport.auth;

import com.calroto.transport.http.TLSCredentials;

import java.security.Key;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import okio.ByteString;

public class AuthTLSCredentials implements TLSCredentials {
    /**
     * "|" is outside the Base64 alphabet, so it can never appear inside a field.
     */
    private static final String DELIM = "|";

    private CryptoFactory mCryptoFactory;
    private KeyPair mKeyPair;
    private Certificate mCertificate;

    public AuthTLSCredentials(CryptoFactory cryptoFactory, KeyPair keyPair, Certificate certificate) {
        mCryptoFactory = cryptoFactory;
        mKeyPair = keyPair;
        mCertificate = certificate;
    }

    @Override
    public X509KeyManager getKeyManager() {
        // A new key manager is built on each call from the stored parts.
        return Crypto.keyManagerFromParts(mCryptoFactory, mKeyPair, mCertificate);
    }

    public String toBase64String() {
        try {
            // The field order of public key, private key, certificate must match the indexes read
            // in fromBase64String.
            return
                    ByteString.of(mKeyPair.getPublic().getEncoded()).base64() + DELIM +
                            ByteString.of(mKeyPair.getPrivate().getEncoded()).base64() + DELIM +
                            ByteString.of(mCertificate.getEncoded()).base64();
        } catch (CertificateEncodingException e) {
            // An encoding failure yields null instead of a partial string.
            e.printStackTrace();
        }
        return null;
    }

    public static AuthTLSCredentials fromBase64String(CryptoFactory cryptoFactory, String base64) {
        // split takes a regex in which a bare "|" would match the empty string, so it is wrapped
        // as a character class. Trailing empty fields are dropped, so "a|b|" gives 2 parts.
        String[] parts = base64.split("[" + DELIM + "]");
        if (parts.length != 3) {
            // Example: "a|b" splits into 2 parts and is rejected here before any decoding.
            throw new IllegalArgumentException("Input string has " + parts.length + " instead three parts: " + base64);
        }

        byte[] keyPublicBytes = ByteString.decodeBase64(parts[0]).toByteArray();
        byte[] keyPrivateBytes = ByteString.decodeBase64(parts[1]).toByteArray();
        byte[] certificateBytes = ByteString.decodeBase64(parts[2]).toByteArray();

        KeyPair keyPair = Crypto.keyPairFromBytes(cryptoFactory, keyPublicBytes, keyPrivateBytes);
        Certificate certificate = Crypto.certificateFromBytes(cryptoFactory, certificateBytes);

        return new AuthTLSCredentials(cryptoFactory, keyPair, certificate);
    }

    private Certificate getSignedCertificate() {
        return mCertificate;
    }

    private KeyPair getClientKeyPair() {
        return mKeyPair;
    }

    private static boolean isSignedCertEqual(AuthTLSCredentials cc1, AuthTLSCredentials cc2) throws CertificateEncodingException {
        // Two missing certificates count as equal; one missing makes them differ.
        if (cc1.getSignedCertificate() == null && cc2.getSignedCertificate() == null) return true;
        if (cc1.getSignedCertificate() == null || cc2.getSignedCertificate() == null) return false;
        return Arrays.equals(cc1.getSignedCertificate().getEncoded(), cc2.getSignedCertificate().getEncoded());
    }

    private static boolean isKeyEqual(Key key1, Key key2) {
        if (key1 == null && key2 == null) return true;
        if (key1 == null || key2 == null) return false;
        return Arrays.equals(key1.getEncoded(), key2.getEncoded());
    }

    private static boolean isPublicKeyEqual(AuthTLSCredentials cc1, AuthTLSCredentials cc2) {
        if (cc1.getClientKeyPair() == null && cc2.getClientKeyPair() == null) return true;
        if (cc1.getClientKeyPair() == null || cc2.getClientKeyPair() == null) return false;
        return isKeyEqual(cc1.getClientKeyPair().getPublic(), cc2.getClientKeyPair().getPublic());
    }

    private static boolean isPrivateKeyEqual(AuthTLSCredentials cc1, AuthTLSCredentials cc2) {
        if (cc1.getClientKeyPair() == null && cc2.getClientKeyPair() == null) return true;
        if (cc1.getClientKeyPair() == null || cc2.getClientKeyPair() == null) return false;
        return isKeyEqual(cc1.getClientKeyPair().getPrivate(), cc2.getClientKeyPair().getPrivate());
    }

    @Override
    public boolean equals(Object obj) {
        // A null or foreign object fails instanceof and is unequal.
        if (!(obj instanceof AuthTLSCredentials)) return false;
        AuthTLSCredentials cc2 = (AuthTLSCredentials) obj;
        try {
            if (!isSignedCertEqual(this, cc2)) return false;
            if (!isPublicKeyEqual(this, cc2)) return false;
            if (!isPrivateKeyEqual(this, cc2)) return false;
            return true;
        } catch (CertificateEncodingException e) {
            // A certificate that cannot be encoded makes the comparison false.
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Builds the client's TLS credentials with Bouncy Castle and JCA. It generates a key pair through
 * a CryptoFactory, wraps the public key in a PEM PKCS#10 request signed with SHA256withRSA, and
 * can parse and check such requests. Once a certificate exists, the key pair and certificate,
 * possibly rebuilt from stored bytes, are loaded into an in-memory key store to yield an
 * X509KeyManager. Every JCA instance comes from the CryptoFactory, so the provider and algorithms
 * are chosen there.
 */
package com.calroto.transport.auth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Keys, certificate requests and key managers for the client's TLS credentials.
 */
public class Crypto {
    /**
     * Fixes the request's signature algorithm, so the private key passed to generateCsr must be an
     * RSA key for the signer to build.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * The same empty password stores the private key and unlocks it in the key manager factory,
     * and the two must match.
     */
    private static final char[] KEY_PASSWORD = new char[0];

    /**
     * bits sets the key size, while the algorithm comes from the factory's generator. An
     * unsupported size throws from initialize.
     */
    public static KeyPair generateKeyPair(CryptoFactory cryptoFactory, int bits) throws GeneralSecurityException {
        KeyPairGenerator generator = cryptoFactory.getKeyPairGeneratorInstance();
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /**
     * @return a PKCS#10 request in PEM for the device, signed with the key pair
     */
    public static String generateCsr(String userAgent, String deviceId, KeyPair keyPair) throws GeneralSecurityException {
        // The subject holds the device id as CN and, when given, the user agent as OU.
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, deviceId);
        if (userAgent != null) {
            subject.addRDN(BCStyle.OU, userAgent);
        }
        try {
            // The request carries the public key and is signed with the matching private key,
            // which is what validateCsr later checks.
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject.build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate()));
            StringWriter pem = new StringWriter();
            // Closing the buffered PEM writer flushes its text into the StringWriter before
            // toString reads it.
            try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
                writer.writeObject(csr);
            }
            return pem.toString();
        } catch (OperatorCreationException | IOException e) {
            throw new GeneralSecurityException("Could not create certificate request", e);
        }
    }

    /**
     * Throws unless the PEM holds a certificate request whose signature verifies with its own key.
     */
    public static PKCS10CertificationRequest validateCsr(String csrPem) throws GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            // readObject returns null when the text holds no PEM object, and null then fails the
            // instanceof check.
            Object parsed = parser.readObject();
            if (!(parsed instanceof PKCS10CertificationRequest)) {
                throw new GeneralSecurityException("Not a certificate request");
            }
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parsed;
            ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo());
            // This proves only that the request was signed by the private key matching the public
            // key it carries.
            if (!csr.isSignatureValid(verifier)) {
                throw new GeneralSecurityException("Certificate request signature does not verify");
            }
            return csr;
        } catch (IOException | OperatorCreationException | PKCSException e) {
            throw new GeneralSecurityException("Invalid certificate request", e);
        }
    }

    public static X509KeyManager keyManagerFromParts(CryptoFactory cryptoFactory, KeyPair keyPair, Certificate certificate) {
        try {
            KeyStore keyStore = cryptoFactory.getKeyStoreInstance();
            // load(null, null) initialises an empty in-memory store, and entries cannot be set
            // before loading.
            keyStore.load(null, null);
            // The single entry under alias client pairs the private key with a one-certificate
            // chain, so the certificate should hold the matching public key.
            keyStore.setKeyEntry("client", keyPair.getPrivate(), KEY_PASSWORD, new Certificate[]{certificate});
            KeyManagerFactory keyManagerFactory = cryptoFactory.getKeyManagerFactoryInstance();
            keyManagerFactory.init(keyStore, KEY_PASSWORD);
            // Returns the first X509KeyManager the factory offers and ignores any others.
            for (KeyManager keyManager : keyManagerFactory.getKeyManagers()) {
                if (keyManager instanceof X509KeyManager) {
                    return (X509KeyManager) keyManager;
                }
            }
            throw new IllegalStateException("No X509 key manager");
        } catch (GeneralSecurityException | IOException e) {
            // Key store and factory failures become unchecked, so callers declare nothing.
            throw new IllegalStateException("Could not build key manager", e);
        }
    }

    public static KeyPair keyPairFromBytes(CryptoFactory cryptoFactory, byte[] publicKey, byte[] privateKey) {
        try {
            KeyFactory keyFactory = cryptoFactory.getKeyFactoryInstance();
            // Expects the public key as X.509 SubjectPublicKeyInfo and the private key as PKCS#8,
            // the encodings getEncoded gives for such keys, so a pair can round-trip through
            // bytes.
            return new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)),
                    keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid key bytes", e);
        }
    }

    public static Certificate certificateFromBytes(CryptoFactory cryptoFactory, byte[] certificate) {
        try {
            // The certificate type follows the factory, and unparseable bytes are rethrown as
            // IllegalArgumentException.
            return cryptoFactory.getCertificateFactoryInstance().generateCertificate(new ByteArrayInputStream(certificate));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid certificate bytes", e);
        }
    }
}

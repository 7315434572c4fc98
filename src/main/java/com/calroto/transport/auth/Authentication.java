/*
 * Supplies the HTTP transport with TLS client credentials and Authorization header values, and
 * records the session the server returns. onConnect reuses persisted credentials or creates new
 * ones by generating a 2048-bit key pair, posting a CSR to the certificate URL and saving the
 * result. onAuthenticate prefers an unexpired persisted session token, else the identity token set
 * by answerChallenge together with the realm from the last challenge. onChallenge stores the
 * realm, passes the nonce to the listener and clears the session; onAuthenticated turns the
 * response headers into a new Session and drops the identity token.
 */
package com.calroto.transport.auth;

import com.calroto.transport.auth.apache.AuthChallengeParser;
import com.calroto.transport.auth.apache.MalformedChallengeException;
import com.calroto.transport.client.TransportContext;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.http.AuthenticationCallback;
import com.calroto.transport.http.TLSCredentials;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of auth functionality used by the HTTP transport.
 */
public class Authentication implements AuthenticationCallback {
    /**
     * onAuthenticated needs all three headers; if any is missing the response is ignored.
     */
    private static final String USER_ID_HEADER = "x-layer-user-id";
    private static final String SESSION_TOKEN_HEADER = "x-layer-session-token";
    private static final String SESSION_TTL_HEADER = "x-layer-session-ttl";
    private static final String SESSION_TOKEN_AUTHORIZATION_FORMAT = "Layer session-token=\"%s\"";
    private static final String EIT_AUTHORIZATION_FORMAT = "Layer realm=\"%s\", app-id=\"%s\", identity-token=\"%s\"";

    private String mUserAgent;
    private String mDeviceId;

    private AuthPersistence mPersistence;

    private URL mCertificateUrl;

    private CryptoFactory mCryptoFactory;

    private String mEIT;
    private String mRealm;
    private UUID mAppId;

    /**
     * The four-argument constructor leaves this null and onChallenge calls it without a check, so
     * setChallengeListener must run before a challenge arrives.
     */
    private ChallengeListener mAPICallback;

    /**
     * Constructor.
     *
     * @param config         Config for this authenticator
     * @param persistence    Finds/saves session and/or TLS credentials
     * @param publicCallback Speaks back to the public API
     */
    public Authentication(TransportContext context, ServiceConfig config, AuthPersistence persistence, CryptoFactory cryptoFactory) {
        // User agent, device ID and app ID come from the transport context; the listener starts
        // null.
        this(config, persistence, null, cryptoFactory, context.getUserAgent(), context.getDeviceId(), context.getAppId());
    }

    public Authentication(ServiceConfig config, AuthPersistence persistence, ChallengeListener publicCallback, CryptoFactory cryptoFactory, String userAgent, String deviceId, UUID appId) {
        mPersistence = persistence;
        mAPICallback = publicCallback;
        mCryptoFactory = cryptoFactory;
        mUserAgent = userAgent;
        mDeviceId = deviceId;

        // Only the certificate URL is read from the config; updateConfig later changes where the
        // next CSR goes.
        updateConfig(config);

        mAppId = appId;
        // With no identity token yet, onAuthenticate can only return a stored session token or
        // null.
        mEIT = null;
        mRealm = null;
    }

    public void updateConfig(ServiceConfig config) {
        mCertificateUrl = config.getCertificatesUrl();
    }

    /**
     * Sets who is told the nonce of each challenge.
     */
    public void setChallengeListener(ChallengeListener listener) {
        mAPICallback = listener;
    }

    /**
     * Forgets the stored session.
     */
    public void clearSession() {
        mPersistence.saveSession(null);
    }

    /**
     * Returns the Authentication API's associated persistence.
     */
    public AuthPersistence getPersistence() {
        return mPersistence;
    }

    /**
     * Set the next identity token to be used on the next call requiring authentication.
     *
     * @param eit JSON Web Token (JWT) formatted string
     */
    public void answerChallenge(String eit) {
        try {
            ExternalIdentityToken externalIdentityToken = ExternalIdentityToken.fromJWS(eit);
            // A token is kept only if it parses to a non-null object; otherwise any earlier token
            // stays in place.
            if (externalIdentityToken != null) {
                mEIT = eit;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Invalid Identity Token: " + eit);
        }
    }

    /* HTTP Integrations */

    private TLSCredentials newTLSCredentials() throws IOException {
        try {
            // Generate a client key pair
            KeyPair keyPair = Crypto.generateKeyPair(mCryptoFactory, 2048);
            // Generate and submit a CSR to acquire credentials
            String csr = Crypto.generateCsr(mUserAgent, mDeviceId, keyPair);
            // The CSR is checked locally before any network call.
            Crypto.validateCsr(csr);
            Certificate certificate = Http.postCSRForCertificate(mCertificateUrl, csr, mCryptoFactory);
            AuthTLSCredentials creds = new AuthTLSCredentials(mCryptoFactory, keyPair, certificate);
            // Saved before returning, so the next onConnect reuses these credentials instead of
            // requesting new ones.
            mPersistence.saveTLSCredentials(creds);
            return creds;
        } catch (GeneralSecurityException e) {
            // Security errors yield null, while an IOException from posting the CSR reaches the
            // caller.
            e.printStackTrace();
        }
        return null;
    }

    /* AuthenticationCallback */

    @Override
    public TLSCredentials onConnect() throws IOException {
        TLSCredentials credentials = mPersistence.getTLSCredentials();
        return credentials == null ? newTLSCredentials() : credentials;
    }

    @Override
    public TLSCredentials onConnectionError() throws IOException {
        // Stored credentials are discarded first, so a failed request leaves nothing stored and
        // the next onConnect tries again.
        mPersistence.saveTLSCredentials(null);
        return newTLSCredentials();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public String onAuthenticate() {
        // If a valid session exists, better to use it than an EIT
        Session session = mPersistence.getSession();
        // The session is used only while its expiration is strictly after now.
        if (session != null && session.getExpiration().after(new Date())) {
            return String.format(SESSION_TOKEN_AUTHORIZATION_FORMAT, session.getSessionToken());
        }

        // Grab the current answer to an authentication challenge
        if (mEIT != null) {
            // If no challenge was parsed, mRealm is null and String.format writes "null" into the
            // realm field.
            return String.format(EIT_AUTHORIZATION_FORMAT, mRealm, mAppId.toString(), mEIT);
        }
        // Null means no Authorization value is available.
        return null;
    }

    @Override
    public void onChallenge(String authenticateHeader) {
        try {
            // A malformed header is ignored, leaving realm, listener and session unchanged.
            Map<String, String> parsed = AuthChallengeParser.extractParams(authenticateHeader);
            mRealm = parsed.get("realm");
            String nonce = parsed.get("nonce");
            mAPICallback.onChallenge(nonce);
            // The session is cleared after the listener returns, so onAuthenticate then has only
            // an identity token to offer.
            mPersistence.saveSession(null);
        } catch (MalformedChallengeException e) {
        }
    }

    @Override
    public void onAuthenticated(Map<String, List<String>> headers) {
        if (!headers.containsKey(USER_ID_HEADER) ||
                !headers.containsKey(SESSION_TOKEN_HEADER) ||
                !headers.containsKey(SESSION_TTL_HEADER)) {
            return;
        }

        try {
            // Only the first value of each header is used; a bad UUID or number is caught below,
            // leaving the session and token unchanged.
            UUID authenticatedUser = UUID.fromString(headers.get(USER_ID_HEADER).get(0));
            String sessionToken = headers.get(SESSION_TOKEN_HEADER).get(0);
            long sessionTTL = Long.parseLong(headers.get(SESSION_TTL_HEADER).get(0));
            // The TTL is scaled to milliseconds and added to the current time, making it an
            // absolute time: 1500 becomes 1,500,000 ms from now.
            Date expiration = new Date(System.currentTimeMillis() + sessionTTL * 1000l);

            // The remote user ID comes from the identity token used in this exchange; if that
            // token does not parse to an object, the session is cleared rather than saved.
            ExternalIdentityToken eit = ExternalIdentityToken.fromJWS(mEIT);
            if (eit != null) {
                mPersistence.saveSession(new Session(authenticatedUser, eit.getUserId(), sessionToken, expiration));
            } else {
                mPersistence.saveSession(null);
            }
            mEIT = null; // The EIT is consumed once a session is obtained
        } catch (Exception e) {
            // silent ignore
        }
    }

    /**
     * Value object for one server session: the Layer user ID from the response header, the remote
     * user ID from the identity token, the session token and an absolute expiration.
     */
    public static class Session implements Serializable {
        private UUID mLayerUserId;
        private String mRemoteUserId;
        private String mSessionToken;
        private Date mExpiration;

        public Session(UUID layerUserId, String remoteUserId, String sessionToken, Date expiration) {
            mLayerUserId = layerUserId;
            mRemoteUserId = remoteUserId;
            mSessionToken = sessionToken;
            mExpiration = expiration;
        }

        public UUID getLayerUserId() {
            return mLayerUserId;
        }

        public String getUserId() {
            return mRemoteUserId;
        }

        public String getSessionToken() {
            return mSessionToken;
        }

        public Date getExpiration() {
            return mExpiration;
        }
    }
}

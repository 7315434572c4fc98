package com.calroto.transport.auth;

/**
 * Storage for the Layer session token and TLS credentials.
 */
public interface AuthPersistence {
    /**
     * Persist an authentication session.
     *
     * @param session Layer Session to persist (null values are appropriate)
     */
    void saveSession(Authentication.Session session);

    /**
     * Retrieve the current authentication session.
     *
     * @return Current Session (null if unauthenticated)
     */
    Authentication.Session getSession();

    /**
     * Persist the TLS credentials.
     *
     * @param credentials Client key pair and signed certificate to persist for the current authentication
     */
    void saveTLSCredentials(AuthTLSCredentials credentials);

    /**
     * Retrieve the current TLS certificates.
     *
     * @return Client key pair and signed certificate (null if unauthenticated)
     */
    AuthTLSCredentials getTLSCredentials();
}

package com.calroto.transport.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Supplies LayerHttp with credentials and learns the outcome of each request.
 */
public interface AuthenticationCallback {
    TLSCredentials onConnect() throws IOException;

    TLSCredentials onConnectionError() throws IOException;

    /**
     * @return the Authorization header value, or null for none
     */
    String onAuthenticate();

    void onChallenge(String authenticateHeader);

    void onAuthenticated(Map<String, List<String>> headers);
}

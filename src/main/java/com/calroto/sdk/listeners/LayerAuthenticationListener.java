package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;

/**
 * Told of authentication: the challenge to answer with an identity token, the outcome, and the end
 * of the session. Called on the main thread.
 */
public interface LayerAuthenticationListener {
    /**
     * @param nonce the nonce the identity token is to carry; answer with
     *              {@link LayerClient#answerAuthenticationChallenge(String)}
     */
    void onAuthenticationChallenge(LayerClient client, String nonce);

    void onAuthenticated(LayerClient client, String userId);

    void onDeauthenticated(LayerClient client);

    void onAuthenticationError(LayerClient client, LayerException exception);
}

package com.calroto.transport.auth;

/**
 * Callback that receives a challenge string.
 *
 */
public interface ChallengeListener {
    /**
     * Called with the challenge string (nonce).
     * @param nonce the challenge string
     */
    void onChallenge(String nonce);
}

package com.calroto.transport.auth.apache;

/**
 * A WWW-Authenticate challenge that cannot be parsed.
 */
public class MalformedChallengeException extends Exception {
    public MalformedChallengeException(String message) {
        super(message);
    }
}

/*
 * Declares callbacks for challenges, failures and retries, and a boolean-returning error hook.
 */
package com.calroto.transport.retry;

public interface ErrorHandler {
    void onChallenge(String challengeType, String challengeToken, ErrorDetails errorDetails);
    void onFailure(Exception exception);
    void onRetry();
    boolean handleError(Throwable error);
}

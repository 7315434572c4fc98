package com.calroto.transport.model;

/**
 * Strategy for when to retry HTTP requests.
 *
 */
public enum RetryStrategy {
    /**
     * Client should renew the certificate then retry.
     */
    RETRYABLE_RECERTIFIABLE,
    /**
     * Client should challenge then retry.
     */
    RETRYABLE_CHALLENGE,
    /**
     * Client should retry immediately
     */
    RETRYABLE_RIGHT_NOW,
    /**
     * Client should wait and retry later
     */
    RETRYABLE_LATER,
    /**
     * Client should not retry
     */
    UNRECOVERABLE;


    /**
     * A started challenge overrides any error code, so errorCode is not read then and may be null.
     * Otherwise errorCode must not be null, because switching on null throws NullPointerException.
     */
    public static RetryStrategy forErrorCode(ClientErrorCode errorCode, boolean didInitiateChallenge) {
        if (didInitiateChallenge) {
            return RETRYABLE_CHALLENGE;
        } else {
            switch (errorCode) {
                case EIT_EXPIRED:
                case EIT_NONCE_NOT_FOUND:
                case EIT_NOT_BEFORE:
                case DEVICE_NOT_FOUND:
                case DEVICE_ID_MALFORMED:
                case DEVICE_ID_REQUIRED:
                    return RETRYABLE_RECERTIFIABLE;
                case INTERNAL_SERVER_ERROR:
                case SERVICE_UNAVAILABLE:
                case REQUEST_TIMEOUT:
                case STREAM_SEQ_CONTENTION:
                    return RETRYABLE_RIGHT_NOW;
                // The listed codes and every unlisted one, CONFLICT included, all return
                // UNRECOVERABLE. RETRYABLE_LATER never comes from this method.
                case APP_ID_MALFORMED:
                case APP_NOT_FOUND:
                case USER_NOT_FOUND:
                case NONCE_LIMIT:
                case UNAUTHORIZED:
                case HTTP_HEADER_MALFORMED:
                case HTTP_HEADER_NOT_FOUND:
                case APP_DELETED:
                case APP_DISABLED:
                case APP_SUSPENDED:
                    return UNRECOVERABLE;
                default:
                    return UNRECOVERABLE;
            }
        }
    }

}

package com.calroto.transport.retry;

public enum RetryStrategy {
    // The error is recoverable by recertifying the client
    RETRYABLE_RECERTIFIABLE,
    // A challenge is pending for the request
    RETRYABLE_CHALLENGE,
    // Transient server-side errors that may succeed on retry
    RETRYABLE_UNKNOWN,
    // The error is not recoverable
    UNRECOVERABLE;

    public static RetryStrategy[] copyValues() {
        return values().clone();
    }

    public static RetryStrategy fromErrorCode(ErrorCode errorCode, boolean isChallenged) {
        // A pending challenge overrides the error code, so a challenged request is never classed
        // as unrecoverable.
        if (isChallenged) return RETRYABLE_CHALLENGE;

        // A null errorCode throws NullPointerException unless isChallenged is true; unlisted codes
        // fall through to UNRECOVERABLE.
        switch (errorCode) {
            case STREAM_SEQ_CONTENTION:
            case REQUEST_TIMEOUT:
            case SERVICE_UNAVAILABLE:
            case INTERNAL_SERVER_ERROR:
                return RETRYABLE_UNKNOWN;
            // Device and EIT errors are cleared by recertifying before a retry.
            case DEVICE_NOT_FOUND:
            case EIT_EXPIRED:
            case EIT_NONCE_NOT_FOUND:
            case EIT_NOT_BEFORE:
            case DEVICE_ID_MALFORMED:
            case DEVICE_ID_REQUIRED:
                return RETRYABLE_RECERTIFIABLE;
            case APP_DELETED:
            case APP_DISABLED:
            case APP_NOT_FOUND:
            case APP_SUSPENDED:
            case APP_ID_MALFORMED:
            case NONCE_LIMIT:
            case UNAUTHORIZED:
            case USER_NOT_FOUND:
            case HTTP_HEADER_MALFORMED:
            case HTTP_HEADER_NOT_FOUND:
                return UNRECOVERABLE;
            default:
                return UNRECOVERABLE;
        }
    }
}

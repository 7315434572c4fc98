/*
 * Maps an integer HTTP response code to a named result code, each tied to one Status category that
 * tells callers whether the outcome is success, a retryable client or server failure, or a failure
 * that cannot be recovered from. fromResponseCode checks exact known codes first, then falls back
 * to a per-hundred range, so it returns a value for any int and never null.
 */
package com.calroto.transport.messaging;

public enum StatusCode {

    UNEXPECTED_1xx(Status.UNRECOVERABLE_UNSPECIFIED),
    OK(Status.SUCCESS),
    CREATED(Status.SUCCESS),
    NO_CONTENT(Status.SUCCESS),
    PARTIAL(Status.SUCCESS),
    /**
     * Any 2xx code without its own constant still counts as SUCCESS.
     */
    UNEXPECTED_2xx(Status.SUCCESS),
    
    UNEXPECTED_3xx(Status.UNRECOVERABLE_UNSPECIFIED),
    
    INVALID_REQUEST(Status.UNRECOVERABLE_SPECIFIED), // Maybe a protocol error
    UNAUTHORIZED(Status.UNRECOVERABLE_SPECIFIED),
    FORBIDDEN(Status.UNRECOVERABLE_SPECIFIED),
    NOT_FOUND(Status.UNRECOVERABLE_SPECIFIED),
    CONFLICT(Status.UNRECOVERABLE_SPECIFIED),
    /**
     * Among the 4xx constants, only this one is recoverable; the others are unrecoverable.
     */
    ENHANCE_YOUR_CALM(Status.RECOVERABLE_CLIENT),
    UNEXPECTED_4xx(Status.UNRECOVERABLE_UNSPECIFIED),
    
    SERVER_ERROR(Status.RECOVERABLE_SERVER),
    SERVICE_UNAVAILABLE(Status.RECOVERABLE_SERVER),
    /**
     * Every 5xx outcome, known or not, is treated as a recoverable server failure.
     */
    UNEXPECTED_5xx(Status.RECOVERABLE_SERVER),
    
    // The server returned a success code, but the response could not be deserialized
    INVALID_RESPONSE(Status.UNRECOVERABLE_SPECIFIED),
    
    // Could be dns error, could be connection failed
    CONNECTION_ERROR(Status.RECOVERABLE_CLIENT),
    // The response carried a protocol error
    PROTOCOL_ERROR(Status.UNRECOVERABLE_SPECIFIED),
    
    UNKNOWN(Status.UNRECOVERABLE_UNSPECIFIED);
    
    public enum Status {
        SUCCESS, RECOVERABLE_CLIENT, RECOVERABLE_SERVER, UNRECOVERABLE_SPECIFIED, UNRECOVERABLE_UNSPECIFIED
    }
    
    /**
     * Set once by the constructor from the constant's declaration.
     */
    Status mStatus;
    
    private StatusCode(Status status) {
        this.mStatus = status;
    }
    
    public Status getStatus() {
        return mStatus;
    }
    
    public static StatusCode fromResponseCode(int code) {
        switch(code) {
            // handle specifics first
        case 200:
            return OK;
        case 201:
            return CREATED;
        case 204:
            return NO_CONTENT;
        case 206:
            return PARTIAL;
        case 400:
            return INVALID_REQUEST;
        case 401:
            return UNAUTHORIZED;
        case 403:
            return FORBIDDEN;
        case 404:
            return NOT_FOUND;
        case 409:
            return CONFLICT;
        case 420:
            return ENHANCE_YOUR_CALM;
        case 500:
            return SERVER_ERROR;
        case 503:
            return SERVICE_UNAVAILABLE;
        default:
            // Each bound is an exclusive upper limit reached only after the lower ones failed: 302
            // gives UNEXPECTED_3xx, 418 gives UNEXPECTED_4xx, and 99, negative codes or 600 give
            // UNKNOWN.
            if(code < 100) {
                return UNKNOWN;
            } else if(code < 200) {
                return UNEXPECTED_1xx;
            } else if(code < 300) {
                return UNEXPECTED_2xx;
            } else if(code < 400) {
                return UNEXPECTED_3xx;
            } else if(code < 500) {
                return UNEXPECTED_4xx;
            } else if(code < 600) {
                return UNEXPECTED_5xx;
            } else {
                // Outside the HTTP status range
                return UNKNOWN;
            }
        }
    }
    
}

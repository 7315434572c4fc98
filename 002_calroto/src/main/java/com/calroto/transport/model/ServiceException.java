/*
 * Checked exception carrying a RetryStrategy, an HttpStatusCode and, optionally, a
 * ClientErrorCode, each exposed by a getter; the three shorter constructors all delegate to the
 * five-argument one with a null code, so only that constructor can give getCode() a value.
 */
package com.calroto.transport.model;

public class ServiceException extends Exception {

    final RetryStrategy kind;
    final HttpStatusCode reason;
    final ClientErrorCode code;

    public ServiceException(final RetryStrategy kind, final HttpStatusCode reason,
                            final Throwable cause) {
        // The message is taken from reason.toString(), so reason must be non-null here or
        // construction throws NullPointerException.
        this(kind, reason, null, reason.toString(), cause);
    }

    public ServiceException(final RetryStrategy kind, final HttpStatusCode reason,
                            final String message) {
        this(kind, reason, null, message, null);
    }


    public ServiceException(final RetryStrategy kind, final HttpStatusCode reason,
                            final String message, final Throwable cause) {
        this(kind, reason, null, message, cause);
    }


    public ServiceException(final RetryStrategy kind, final HttpStatusCode reason,
                            final ClientErrorCode clientErrorCode,
                            final String message, final Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.reason = reason;
        this.code = clientErrorCode;
    }

    public RetryStrategy getKind() {
        return kind;
    }

    public HttpStatusCode getReason() {
        return reason;
    }

    public ClientErrorCode getCode() {
        return code;
    }
}

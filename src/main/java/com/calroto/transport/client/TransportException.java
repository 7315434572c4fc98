/*
 * Carries a transport StatusCode and, only when built with the three-argument constructor, a sync
 * ErrorCode. Both are folded into the exception message.
 */
package com.calroto.transport.client;

import com.calroto.transport.thrift.sync.ErrorCode;

public final class TransportException extends Exception {
    final StatusCode code;
    final ErrorCode errorCode;

    public TransportException(StatusCode code) {
        super(code.toString());
        this.code = code;
        this.errorCode = null;
    }

    public TransportException(StatusCode code, String message) {
        super(code.toString() + ": " + message);
        this.code = code;
        this.errorCode = null;
    }

    public TransportException(StatusCode code, ErrorCode errorCode, String message) {
        // The message reads "code: (errorCode) message"; the other constructors leave errorCode
        // null.
        super(code.toString() + ": (" + errorCode + ") " + message);
        this.code = code;
        this.errorCode = errorCode;
    }

    public final StatusCode getCode() {
        return this.code;
    }

    /**
     * Returns the same value as getCode.
     */
    public final StatusCode getStatusCode() {
        return this.code;
    }

    public final ErrorCode getErrorCode() {
        return this.errorCode;
    }
}

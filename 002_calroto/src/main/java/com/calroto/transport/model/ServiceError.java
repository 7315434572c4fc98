/*
 * Converts a policy-service or sync-service error into one client-side form that holds a
 * ClientErrorCode, a message and a detail map. Instances come only from the two static factories,
 * since the constructor is protected, and each factory returns null for a null input so callers
 * can pass an absent error straight through.
 */
package com.calroto.transport.model;

import java.util.Map;

public class ServiceError {
    final ClientErrorCode code;
    final String message;
    final Map<String, String> details;

    protected ServiceError(ClientErrorCode code, String message, Map<String, String> details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public ClientErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static ServiceError fromPolicyError(com.calroto.transport.thrift.policy.Error err) {
        if (err == null)
            return null;

        return new ServiceError(ClientErrorCode.fromPolicyErrorCode(err.getErrorCode()), err.getErrorMessage(), err.getDetails());

    }

    public static ServiceError fromSyncError(com.calroto.transport.thrift.sync.Error err) {
        if (err == null)
            return null;

        return new ServiceError(ClientErrorCode.fromSyncErrorCode(err.getErrorCode()), err.getErrorMessage(), err.getDetails());
    }

}

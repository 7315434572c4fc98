/*
 * Unchecked exception that carries a Type naming the kind of SDK failure. fromErrorCode maps a
 * service error number to a Type by searching each type's fixed list of ErrorCode values. The
 * three constructors differ only in the message and cause passed to RuntimeException, and each
 * stores the given type without checking it.
 */
package com.calroto.sdk.exceptions;

import com.calroto.transport.thrift.sync.ErrorCode;

import java.util.Arrays;
import java.util.List;

/**
 * Why an operation of the SDK failed.
 */
public class LayerException extends RuntimeException {

    public enum Type {
        /**
         * Declares no codes, so its list is empty and fromErrorCode never returns it by a match,
         * only as the fallback.
         */
        UNKNOWN,
        NOT_AUTHENTICATED(ErrorCode.UNAUTHORIZED, ErrorCode.SESSION_NOT_FOUND),
        FAILED_TO_AUTHENTICATE(ErrorCode.APP_ID_MALFORMED, ErrorCode.APP_NOT_FOUND, ErrorCode.DEVICE_ID_MALFORMED,
                ErrorCode.DEVICE_NOT_FOUND, ErrorCode.EIT_CLAIM_NOT_FOUND, ErrorCode.EIT_CLAIM_WRONG_TYPE,
                ErrorCode.EIT_EXPIRED, ErrorCode.EIT_HEADER_PARAM_NOT_FOUND, ErrorCode.EIT_HEADER_PARAM_WRONG_TYPE,
                ErrorCode.EIT_HEADER_PARAM_WRONG_VALUE, ErrorCode.EIT_KEY_DELETED, ErrorCode.EIT_KEY_DISABLED,
                ErrorCode.EIT_KEY_MALFORMED, ErrorCode.EIT_KEY_NOT_FOUND, ErrorCode.EIT_MALFORMED_BASE64URL,
                ErrorCode.EIT_MALFORMED_JSON, ErrorCode.EIT_NONCE_NOT_FOUND, ErrorCode.EIT_NOT_BEFORE,
                ErrorCode.EIT_PROVIDER_NOT_BOUND_TO_APP, ErrorCode.EIT_PROVIDER_NOT_FOUND,
                ErrorCode.EIT_SIGNATURE_VERIFICATION_FAILED, ErrorCode.EIT_USER_BLACKLISTED,
                ErrorCode.EIT_WRONG_JWS_PART_COUNT, ErrorCode.NONCE_LIMIT, ErrorCode.DEVICE_ID_REQUIRED,
                ErrorCode.APP_DELETED, ErrorCode.APP_DISABLED, ErrorCode.APP_SUSPENDED),
        /**
         * Its code list is empty too, so it is never chosen from an error code and is only set
         * directly by a constructor.
         */
        TRANSPORT_ERROR,
        CANNOT_CONNECT_TO_HOST(ErrorCode.REQUEST_TIMEOUT, ErrorCode.SERVICE_UNAVAILABLE);

        private final List<ErrorCode> errorCodes;

        /**
         * With no arguments the varargs array is empty, which gives UNKNOWN and TRANSPORT_ERROR
         * lists that contain nothing.
         */
        Type(ErrorCode... errorCodes) {
            this.errorCodes = Arrays.asList(errorCodes);
        }

        /**
         * @param errorCode the number of a service {@link ErrorCode}
         * @return the type that stands for it, UNKNOWN for any other number
         */
        public static Type fromErrorCode(int errorCode) {
            // Types are tried in declaration order and the first list that holds the code wins; no
            // code sits in two lists, so for example the number of REQUEST_TIMEOUT always gives
            // CANNOT_CONNECT_TO_HOST.
            for (Type type : values()) {
                if (type.errorCodes.contains(ErrorCode.findByValue(errorCode))) {
                    return type;
                }
            }
            // Reached when no list contains whatever findByValue returned for the number.
            return UNKNOWN;
        }
    }

    private final Type type;

    public LayerException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public LayerException(Type type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public LayerException(Type type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}

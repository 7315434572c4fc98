package com.calroto.transport.model;

import com.calroto.transport.thrift.sync.ErrorCode;

/**
 * Client-side error codes. The numbers run 1–4 for general failures, 10–26 for sync failures and
 * 100–130 for app, device, session and EIT failures. getCode exposes the number.
 */
public enum ClientErrorCode {
    /**
     * The server has encountered an error (Error code 1)
     */
    UNSPECIFIED_ERROR(1),
    /**
     * The timeout has expired on the request
     */
    REQUEST_TIMEOUT(2),
    /**
     * The server has encountered an error
     */
    INTERNAL_SERVER_ERROR(3),
    /**
     * The server is currently unavailable.
     */
    SERVICE_UNAVAILABLE(4),

    ////////////// sync ErrorCodes
    /**
     * The requested event could not be found.
     */
    EVENT_NOT_FOUND(10),
    /**
     * The requested member is required but no member was specified in the request.
     */
    MEMBER_ID_REQUIRED(11),
    /**
     * The requested member could not be found.
     */
    MEMBER_NOT_FOUND(12),
    /**
     * The requested stream has been previously deleted.
     */
    STREAM_DELETED(13),
    /**
     * The requested stream could not be found.
     */
    STREAM_NOT_FOUND(14),
    /**
     * Multiple users attempted to update the same stream at the same time. Please try again.
     */
    STREAM_SEQ_CONTENTION(15),
    /**
     * The requested operation requires a targetSeq, but none was provided.
     */
    TARGET_SEQ_REQUIRED(16),
    /**
     * The requested operation is not allowed on the targeted resource for the given credentials.
     */
    UNAUTHORIZED(17),
    /**
     * The given user could not be found.
     */
    USER_NOT_FOUND(18),
    /**
     * The device provided an incorrect version.
     */
    VERSION_INCORRECT(19),
    /**
     * The device has not provided a version.
     */
    VERSION_REQUIRED(20),
    /**
     * The requested event was deleted.
     */
    EVENT_DELETED(21),
    CONFLICT(22),
    /**
     * Invalid content was provided.
     */

    INVALID_CONTENT(23),
    /**
     * The requested content could not be found.
     */

    CONTENT_NOT_FOUND(24),

    /*
     * A clientId is required but missing.
     */
    CLIENT_ID_REQUIRED(25),

    /*
     * The user is currently blocked.
     */
    USER_BLOCKED(26),

    /**
     * The app identifier specified is invalid.
     */
    APP_ID_MALFORMED(100),
    /**
     * An app with the specified ID could not be found.
     */
    APP_NOT_FOUND(101),
    /**
     * The device identifier specified was invalid.
     */
    DEVICE_ID_MALFORMED(102),
    /**
     * The device corresponding with the provided device identifier could not be found.
     */
    DEVICE_NOT_FOUND(103),
    /**
     * A claim was not found in the EIT.
     */
    EIT_CLAIM_NOT_FOUND(104),
    /**
     * A claim in the EIT has the wrong type.
     */
    EIT_CLAIM_WRONG_TYPE(105),
    /**
     * The EIT is expired.
     */
    EIT_EXPIRED(106),
    /**
     * The EIT header does not have a required parameter.
     */
    EIT_HEADER_PARAM_NOT_FOUND(107),
    /**
     * The EIT header contains a parameter of the wrong type.
     */
    EIT_HEADER_PARAM_WRONG_TYPE(108),
    /**
     * The EIT header contains a parameter with the wrong value.
     */
    EIT_HEADER_PARAM_WRONG_VALUE(109),
    /**
     * The EIT key has been deleted.
     */
    EIT_KEY_DELETED(110),
    /**
     * The EIT key is disabled.
     */
    EIT_KEY_DISABLED(111),
    /**
     * The EIT key is malformed.
     */
    EIT_KEY_MALFORMED(112),
    /**
     * The EIT key could not be found.
     */
    EIT_KEY_NOT_FOUND(113),
    /**
     * One of the JWS parts is not properly formatted as Base64Url.
     */
    EIT_MALFORMED_BASE64URL(114),
    /**
     * The EIT has malformed JSON in one of its sections.
     */
    EIT_MALFORMED_JSON(115),
    /**
     * The provided nonce could not be found.
     */
    EIT_NONCE_NOT_FOUND(116),
    /**
     * The EIT is not yet valid.
     */
    EIT_NOT_BEFORE(117),
    /**
     * The EIT provider is not bound to the app.
     */
    EIT_PROVIDER_NOT_BOUND_TO_APP(118),
    /**
     * The EIT provider could not be found.
     */
    EIT_PROVIDER_NOT_FOUND(119),
    /**
     * The EIT's signature verification failed.
     */
    EIT_SIGNATURE_VERIFICATION_FAILED(120),
    /**
     * EIT provider has blacklisted this user
     */
    EIT_USER_BLACKLISTED(121),
    /**
     * The EIT has the wrong number of JWS parts.
     */
    EIT_WRONG_JWS_PART_COUNT(122),
    /**
     * A required HTTP header was not found.
     */
    HTTP_HEADER_NOT_FOUND(123),
    /**
     * The nonce limit has been reached
     */
    NONCE_LIMIT(124),
    /**
     * The provided sessionToken could not be found.
     */
    SESSION_NOT_FOUND(125),
    /**
     * A device identifier is required.
     */
    DEVICE_ID_REQUIRED(126),
    /**
     * The given HTTP header cannot be parsed.
     */
    HTTP_HEADER_MALFORMED(127),

    /**
     * Requests can't be made on a deleted app
     */
    APP_DELETED(128),

    /**
     * Requests can't be made on a disabled app
     */
    APP_DISABLED(129),

    /**
     * Requests can't be made on a suspended app
     */
    APP_SUSPENDED(130);

    /**
     * Set only by the constructor. Every constant carries a distinct value.
     */
    private int code;

    ClientErrorCode(int code) {
        this.code = code;
    }
    public int getCode() { return code; }

    /**
     * Translates a sync ErrorCode by matching constant names, not numbers. A null code, or any
     * sync code without a case below, yields null, so callers must handle null. When a constant is
     * added to both enums, it also needs a case here, or it keeps mapping to null.
     */
    public static ClientErrorCode fromSyncErrorCode(ErrorCode code) {
        if (code == null) return null;
        switch (code) {
            case UNSPECIFIED_ERROR:
                return UNSPECIFIED_ERROR;
            case REQUEST_TIMEOUT:
                return REQUEST_TIMEOUT;
            case INTERNAL_SERVER_ERROR:
                return INTERNAL_SERVER_ERROR;
            case SERVICE_UNAVAILABLE:
                return SERVICE_UNAVAILABLE;
            case EVENT_NOT_FOUND:
                return EVENT_NOT_FOUND;
            case MEMBER_ID_REQUIRED:
                return MEMBER_ID_REQUIRED;
            case MEMBER_NOT_FOUND:
                return MEMBER_NOT_FOUND;
            case STREAM_DELETED:
                return STREAM_DELETED;
            case STREAM_NOT_FOUND:
                return STREAM_NOT_FOUND;
            case STREAM_SEQ_CONTENTION:
                return STREAM_SEQ_CONTENTION;
            case TARGET_SEQ_REQUIRED:
                return TARGET_SEQ_REQUIRED;
            case UNAUTHORIZED:
                return UNAUTHORIZED;
            case USER_NOT_FOUND:
                return USER_NOT_FOUND;
            case EVENT_DELETED:
                return EVENT_DELETED;
            case CONFLICT:
                return CONFLICT;
            case USER_BLOCKED:
                return USER_BLOCKED;
            case APP_ID_MALFORMED:
                return APP_ID_MALFORMED;
            case APP_NOT_FOUND:
                return APP_NOT_FOUND;
            case DEVICE_ID_MALFORMED:
                return DEVICE_ID_MALFORMED;
            case DEVICE_NOT_FOUND:
                return DEVICE_NOT_FOUND;
            case EIT_CLAIM_NOT_FOUND:
                return EIT_CLAIM_NOT_FOUND;
            case EIT_CLAIM_WRONG_TYPE:
                return EIT_CLAIM_WRONG_TYPE;
            case EIT_EXPIRED:
                return EIT_EXPIRED;
            case EIT_HEADER_PARAM_NOT_FOUND:
                return EIT_HEADER_PARAM_NOT_FOUND;
            case EIT_HEADER_PARAM_WRONG_TYPE:
                return EIT_HEADER_PARAM_WRONG_TYPE;
            case EIT_HEADER_PARAM_WRONG_VALUE:
                return EIT_HEADER_PARAM_WRONG_VALUE;
            case EIT_KEY_DELETED:
                return EIT_KEY_DELETED;
            case EIT_KEY_DISABLED:
                return EIT_KEY_DISABLED;
            case EIT_KEY_MALFORMED:
                return EIT_KEY_MALFORMED;
            case EIT_KEY_NOT_FOUND:
                return EIT_KEY_NOT_FOUND;
            case EIT_MALFORMED_BASE64URL:
                return EIT_MALFORMED_BASE64URL;
            case EIT_MALFORMED_JSON:
                return EIT_MALFORMED_JSON;
            case EIT_NONCE_NOT_FOUND:
                return EIT_NONCE_NOT_FOUND;
            case EIT_NOT_BEFORE:
                return EIT_NOT_BEFORE;
            case EIT_PROVIDER_NOT_BOUND_TO_APP:
                return EIT_PROVIDER_NOT_BOUND_TO_APP;
            case EIT_PROVIDER_NOT_FOUND:
                return EIT_PROVIDER_NOT_FOUND;
            case EIT_SIGNATURE_VERIFICATION_FAILED:
                return EIT_SIGNATURE_VERIFICATION_FAILED;
            case EIT_USER_BLACKLISTED:
                return EIT_USER_BLACKLISTED;
            case EIT_WRONG_JWS_PART_COUNT:
                return EIT_WRONG_JWS_PART_COUNT;
            case HTTP_HEADER_NOT_FOUND:
                return HTTP_HEADER_NOT_FOUND;
            case SESSION_NOT_FOUND:
                return SESSION_NOT_FOUND;
            case DEVICE_ID_REQUIRED:
                return DEVICE_ID_REQUIRED;
            case HTTP_HEADER_MALFORMED:
                return HTTP_HEADER_MALFORMED;
            case APP_DELETED:
                return APP_DELETED;
            case APP_DISABLED:
                return APP_DISABLED;
            case APP_SUSPENDED:
                return APP_SUSPENDED;
            case CLIENT_ID_REQUIRED:
                return CLIENT_ID_REQUIRED;
            case CONTENT_NOT_FOUND:
                return CONTENT_NOT_FOUND;
            case INVALID_CONTENT:
                return INVALID_CONTENT;
            case CLIENT_ID_MALFORMED:
                return CLIENT_ID_REQUIRED;
        }
        // Reached by sync codes that have no case. VERSION_INCORRECT, VERSION_REQUIRED and
        // NONCE_LIMIT are never returned by this method.
        return null;
    }

    /**
     * Only the four general policy codes map; every other policy code returns null. There is no
     * null check here, so a null code throws NullPointerException at the switch.
     */
    public static ClientErrorCode fromPolicyErrorCode(com.calroto.transport.thrift.policy.ErrorCode code) {
        switch (code) {
            case POLICY_UNSPECIFIED_ERROR:
                return UNSPECIFIED_ERROR;
            case POLICY_REQUEST_TIMEOUT:
                return REQUEST_TIMEOUT;
            case POLICY_INTERNAL_SERVER_ERROR:
                return INTERNAL_SERVER_ERROR;
            case POLICY_SERVICE_UNAVAILABLE:
                return SERVICE_UNAVAILABLE;
        }
        return null;
    }

}

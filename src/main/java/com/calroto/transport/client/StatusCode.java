package com.calroto.transport.client;

/**
 * Utility enum for handling HTTP status codes in fine-grained detail.
 */
public enum StatusCode {

    // Successful responses, SUCCESS category
    OK(StatusCategory.SUCCESS),
    CREATED(StatusCategory.SUCCESS),
    NO_CONTENT(StatusCategory.SUCCESS),
    PARTIAL(StatusCategory.SUCCESS),
    /**
     * Returned for 2xx codes without their own case, such as 202. These still count as SUCCESS.
     */
    UNEXPECTED_2xx(StatusCategory.SUCCESS),

    // Recoverable client cases, RECOVERABLE_CLIENT category
    ENHANCE_YOUR_CALM(StatusCategory.RECOVERABLE_CLIENT),
    /**
     * Like SSL_PINNING_ERROR, INVALID_RESPONSE and PROTOCOL_ERROR, these never come from
     * fromStatusCode and have no status number.
     */
    CONNECTION_ERROR(StatusCategory.RECOVERABLE_CLIENT),
    MISMATCH_ERROR(StatusCategory.RECOVERABLE_CLIENT),

    // Recoverable server cases, RECOVERABLE_SERVER category
    SERVER_ERROR(StatusCategory.RECOVERABLE_SERVER),
    UNEXPECTED_5xx(StatusCategory.RECOVERABLE_SERVER),
    SERVICE_UNAVAILABLE(StatusCategory.RECOVERABLE_SERVER),

    // Unspecified unrecoverable cases, UNRECOVERABLE_UNSPECIFIED category
    UNEXPECTED_1xx(StatusCategory.UNRECOVERABLE_UNSPECIFIED),
    UNEXPECTED_3xx(StatusCategory.UNRECOVERABLE_UNSPECIFIED),

    // Specified unrecoverable cases, UNRECOVERABLE_SPECIFIED category
    INVALID_REQUEST(StatusCategory.UNRECOVERABLE_SPECIFIED),
    UNAUTHORIZED(StatusCategory.UNRECOVERABLE_SPECIFIED),
    FORBIDDEN(StatusCategory.UNRECOVERABLE_SPECIFIED),
    NOT_FOUND(StatusCategory.UNRECOVERABLE_SPECIFIED),
    CONFLICT(StatusCategory.UNRECOVERABLE_SPECIFIED),

    // Unspecified unrecoverable cases, UNRECOVERABLE_UNSPECIFIED category
    UNEXPECTED_4xx(StatusCategory.UNRECOVERABLE_UNSPECIFIED),
    SSL_PINNING_ERROR(StatusCategory.UNRECOVERABLE_UNSPECIFIED),
    UNKNOWN(StatusCategory.UNRECOVERABLE_UNSPECIFIED),

    // Specified unrecoverable cases, UNRECOVERABLE_SPECIFIED category
    INVALID_RESPONSE(StatusCategory.UNRECOVERABLE_SPECIFIED),
    PROTOCOL_ERROR(StatusCategory.UNRECOVERABLE_SPECIFIED);

    public enum StatusCategory {
        /* 2xx */
        SUCCESS,

        /* 420, connection and mismatch errors */
        RECOVERABLE_CLIENT,

        /* 5xx */
        RECOVERABLE_SERVER,

        /* Everything with a specified code, but unrecoverable */
        UNRECOVERABLE_SPECIFIED,

        /* 1xx, 3xx, or other unrecoverable cases */
        UNRECOVERABLE_UNSPECIFIED,
    }

    StatusCategory category;

    StatusCode(StatusCategory category) {
        this.category = category;
    }

    public StatusCategory getStatus() {
        return category;
    }

    /**
     * Exact codes are matched first, and the rest fall through to range tests. Examples: 302 gives
     * UNEXPECTED_3xx, 429 gives UNEXPECTED_4xx, 502 gives UNEXPECTED_5xx, and 99, any negative
     * value or 600 gives UNKNOWN.
     */
    public static StatusCode fromStatusCode(int statusCode) {
        switch (statusCode) {
            /* 2xx */
            case 200:
                return OK;
            case 201:
                return CREATED;
            case 204:
                return NO_CONTENT;
            case 206:
                return PARTIAL;

            /* anomalies, called out before any range tests */
            case 420:
                // 420 lies in the 4xx range but is RECOVERABLE_CLIENT. 503 gets its own constant
                // apart from SERVER_ERROR, though both are RECOVERABLE_SERVER.
                return ENHANCE_YOUR_CALM;
            case 503:
                return SERVICE_UNAVAILABLE;

            /* 4xx */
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

            /* 5xx */
            case 500:
                return SERVER_ERROR;

            // The range tests depend on this top-down order. Each branch only sees codes at or
            // above the previous bound, so 150 stops at the 1xx branch.
            default:
                if (statusCode < 100) {
                    return UNKNOWN;
                } else if (statusCode < 200) {
                    return UNEXPECTED_1xx;
                } else if (statusCode < 300) {
                    return UNEXPECTED_2xx;
                } else if (statusCode < 400) {
                    return UNEXPECTED_3xx;
                } else if (statusCode < 500) {
                    return UNEXPECTED_4xx;
                } else if (statusCode < 600) {
                    return UNEXPECTED_5xx;
                } else {
                    return UNKNOWN;
                }
        }
    }
}

/*
 * Turns an integer response code into a named status, each of which carries one of the five
 * StatusFamily numbers. fromResponseCode first matches twelve exact codes, then falls back by
 * hundreds range, and maps anything below 100 or from 600 up to UNKNOWN.
 */
package com.calroto.transport.event;

public enum HttpStatus {
    UNEXPECTED_1xx(StatusFamily.FIVE),

    OK(StatusFamily.ONE),
    CREATED(StatusFamily.ONE),
    NO_CONTENT(StatusFamily.ONE),
    PARTIAL(StatusFamily.ONE),

    /**
     * Falls in family ONE like OK. The other unexpected ranges use FIVE, except 5xx, which shares
     * THREE with the server errors.
     */
    UNEXPECTED_2xx(StatusFamily.ONE),

    UNEXPECTED_3xx(StatusFamily.FIVE),

    INVALID_REQUEST(StatusFamily.FOUR),
    UNAUTHORIZED(StatusFamily.FOUR),
    FORBIDDEN(StatusFamily.FOUR),
    NOT_FOUND(StatusFamily.FOUR),
    CONFLICT(StatusFamily.FOUR),
    ENHANCE_YOUR_CALM(StatusFamily.TWO),
    UNEXPECTED_4xx(StatusFamily.FIVE),

    SERVER_ERROR(StatusFamily.THREE),
    SERVICE_UNAVAILABLE(StatusFamily.THREE),

    UNEXPECTED_5xx(StatusFamily.THREE),

    INVALID_RESPONSE(StatusFamily.FOUR),
    CONNECTION_ERROR(StatusFamily.TWO),
    PROTOCOL_ERROR(StatusFamily.FOUR),
    UNKNOWN(StatusFamily.FIVE)
    ;

    /**
     * The family values are plain ints, not HTTP codes; values() returns a clone, so callers
     * cannot change VALUES through it.
     */
    public static final class StatusFamily {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        public static final int FOUR = 4;
        public static final int FIVE = 5;

        private static final int[] VALUES = new int[] {
            ONE, TWO, THREE, FOUR, FIVE
        };

        public static int[] values() {
            return (int[]) VALUES.clone();
        }
    }

    /**
     * Holds the StatusFamily number given to the constructor, not an HTTP code: NOT_FOUND holds 4
     * and UNEXPECTED_4xx holds 5.
     */
    int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    /**
     * For example, 404 returns NOT_FOUND, 418 misses the switch and returns UNEXPECTED_4xx, 302
     * returns UNEXPECTED_3xx, and 99, 600 and negative codes return UNKNOWN. INVALID_RESPONSE,
     * CONNECTION_ERROR and PROTOCOL_ERROR are never returned here.
     */
    public static HttpStatus fromResponseCode(int code) {
        switch (code) {
            case 200:
                return HttpStatus.OK;
            case 201:
                return HttpStatus.CREATED;
            case 204:
                return HttpStatus.NO_CONTENT;
            case 206:
                return HttpStatus.PARTIAL;
            case 400:
                return HttpStatus.INVALID_REQUEST;
            case 401:
                return HttpStatus.UNAUTHORIZED;
            case 403:
                return HttpStatus.FORBIDDEN;
            case 404:
                return HttpStatus.NOT_FOUND;
            case 409:
                return HttpStatus.CONFLICT;
            case 420:
                return HttpStatus.ENHANCE_YOUR_CALM;
            case 500:
                return HttpStatus.SERVER_ERROR;
            case 503:
                return HttpStatus.SERVICE_UNAVAILABLE;
        }

        if (code < 100) {
            return UNKNOWN;
        } else if (code < 200) {
            return UNEXPECTED_1xx;
        } else if (code < 300) {
            return UNEXPECTED_2xx;
        } else if (code < 400) {
            return UNEXPECTED_3xx;
        } else if (code < 500) {
            return UNEXPECTED_4xx;
        } else if (code < 600) {
            return UNEXPECTED_5xx;
        } else {
            return UNKNOWN;
        }
    }

}

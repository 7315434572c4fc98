/*
 * Lists the identity-service error codes with fixed wire values 1 to 7. findByValue maps a
 * received integer back to its constant and returns null for anything else, such as 0 or 8, so
 * readers of a wire value must handle null.
 */
package com.calroto.transport.thrift.identity;

public enum ErrorCode {
    AT_UNSPECIFIED_ERROR(1),
    AT_IDENTITY_DOES_NOT_EXIST(2),
    AT_ENTITY_ALREADY_EXISTS(3),
    AT_REQUIRED_FIELD_EMPTY(4),
    AT_MISSING_ACCEPT_HEADER(5),
    AT_UNABLE_TO_DESERIALIZE_BODY(6),
    AT_SERVICE_UNAVAILABLE(7);

    /**
     * The wire value is separate from the ordinal: AT_UNSPECIFIED_ERROR has ordinal 0 but value 1.
     */
    private final int value;

    private ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static ErrorCode findByValue(int value) {
        switch (value) {
            case 1:
                return AT_UNSPECIFIED_ERROR;
            case 2:
                return AT_IDENTITY_DOES_NOT_EXIST;
            case 3:
                return AT_ENTITY_ALREADY_EXISTS;
            case 4:
                return AT_REQUIRED_FIELD_EMPTY;
            case 5:
                return AT_MISSING_ACCEPT_HEADER;
            case 6:
                return AT_UNABLE_TO_DESERIALIZE_BODY;
            case 7:
                return AT_SERVICE_UNAVAILABLE;
            default:
                return null;
        }
    }
}

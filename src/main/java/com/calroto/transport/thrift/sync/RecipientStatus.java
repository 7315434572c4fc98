/*
 * Recipient states DELIVERED (1) and READ (2) with their numeric codes; findByValue returns null
 * for any other code.
 */
package com.calroto.transport.thrift.sync;

public enum RecipientStatus {
    DELIVERED(1),
    READ(2);
    
    private final int value;

    private RecipientStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static RecipientStatus findByValue(int value) {
        switch (value) {
            case 1:
                return DELIVERED;
            case 2:
                return READ;
            default:
                return null;
        }
    }
}

/*
 * A single kind, DELETE with code 1; findByValue returns it only for 1 and null otherwise.
 */
package com.calroto.transport.thrift.sync;

public enum MutationType {
    DELETE(1);
    
    private final int value;

    private MutationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static MutationType findByValue(int value) {
        switch (value) {
            case 1:
                return DELETE;
            default:
                return null;
        }
    }
}

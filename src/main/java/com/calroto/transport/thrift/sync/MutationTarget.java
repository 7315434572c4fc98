/*
 * Assigns EVENT and STREAM the codes 1 and 2; findByValue reverses the mapping and returns null
 * for any other number.
 */
package com.calroto.transport.thrift.sync;

public enum MutationTarget {
    EVENT(1),
    STREAM(2);
    
    private final int value;

    private MutationTarget(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static MutationTarget findByValue(int value) {
        switch (value) {
            case 1:
                return EVENT;
            case 2:
                return STREAM;
            default:
                return null;
        }
    }
}

/*
 * Maps the two stream kinds to the fixed ints 1 and 2, and findByValue turns an int back into its
 * constant, returning null for any other value.
 */
package com.calroto.transport.thrift.scrlk.badging;

public enum StreamType {
    CONVERSATION(1),
    ANNOUNCEMENT(2);

    private final int value;

    private StreamType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static StreamType findByValue(int value) {
        switch (value) {
            case 1:
                return CONVERSATION;
            case 2:
                return ANNOUNCEMENT;
            default:
                return null;
        }
    }
}

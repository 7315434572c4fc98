/*
 * Stream kinds CONVERSATION, ANNOUNCEMENT and HISTORY, numbered 1 to 3 in declaration order;
 * findByValue maps a code back and returns null outside that range, e.g. 0 or 4.
 */
package com.calroto.transport.thrift.sync;

public enum StreamType {
    CONVERSATION(1),
    ANNOUNCEMENT(2),
    HISTORY(3);
    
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
            case 3:
                return HISTORY;
            default:
                return null;
        }
    }
}

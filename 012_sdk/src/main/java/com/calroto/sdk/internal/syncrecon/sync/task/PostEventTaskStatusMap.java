/*
 * Builds a five-slot table, after StatusCode.Lookup.init() runs, that turns a StatusCode's
 * getCode() value into the case number PostEventTask switches on. Slot 0 stays 0, so code 1
 * matches no case, and codes 2 to 5 map to cases 1 to 4.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.transport.client.StatusCode;

/**
 * Case numbers for switching on {@link StatusCode#getCode()}, indexed by code - 1.
 */
final class PostEventTaskStatusMap {
    static final int[] cases;

    static {
        StatusCode.Lookup.init();
        cases = new int[5];
        try {
            cases[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[3] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[4] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}

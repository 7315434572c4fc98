/*
 * Receives connection outcomes: success, or an error code with a message.
 */
package com.calroto.sdk.internal;

public interface ConnectionAlerter {
    void alertConnectionConnected();
    void alertConnectionError(int transportErrorCode, String message);
}

/*
 * Receives push events keyed by message UUID, push errors, and notices that the connection was
 * established or dropped; the drop handler returns a boolean.
 */
package com.calroto.transport.event;

import com.calroto.transport.messaging.Event;

import java.util.UUID;

public interface PushListener {
    public void onPushEvent(UUID messageId, Event event);
    public void onPushError(Exception ex);
    public void onPushConnectionEstablished();

    public boolean onPushConnectionDropped(Throwable error);
}

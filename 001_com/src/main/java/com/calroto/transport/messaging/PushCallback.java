package com.calroto.transport.messaging;

import java.util.UUID;

public interface PushCallback {

    /**
     * Callback for after push has connected
     */
    public void onPushConnectionEstablished();

    /**
     * Callback for when push has closed
     *
     * @param error the error that dropped the connection. Connection will attempt to
     * be reestablished if this returns true.
     * @return whether the SDK should attempt to reconnect the push callback
     */
    public boolean onPushConnectionDropped(Throwable error);

    /**
     * Callback for received events on push
     *
     * @param streamId stream the event occurred beneath
     * @param event the event received
     */
    public void onPushEvent(UUID streamId, Event event);

    /**
     * Called when a pushed response could not be handled
     */
    public void onPushError(Exception e);
}

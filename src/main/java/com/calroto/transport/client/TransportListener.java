package com.calroto.transport.client;

import java.util.UUID;

public interface TransportListener {

    /**
     * Callback for received events on push
     *
     * @param streamId stream the event occurred beneath
     * @param event the event received
     * @param ackToken token to acknowledge the event with, or null
     */
    public void onStreamEvent(UUID streamId, StreamEvent event, String ackToken);

    /**
     * Called when a pushed response could not be handled, or push dropped
     */
    public void onTransportException(Exception e);
}

/*
 * Sends a push acknowledgement token through the transport as a SimpleTask and yields null on
 * success. A TransportException from the ack becomes a LayerException of type UNKNOWN with the
 * original as its cause; any other exception from the call leaves sendAck unchanged.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

/**
 * Acknowledges a push
 */
public class AckTask extends SimpleTask {

    public AckTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return sendAck((Args) args);
    }

    private static Void sendAck(Args args) throws Exception {
        try {
            args.transport.ack(args.ackToken);
        } catch (TransportException e) {
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not ack push", e);
        }
        return null;
    }

    public static class Args {

        private final Transport transport;
        /**
         * Passed unchanged to Transport.ack.
         */
        private final String ackToken;

        public Args(Transport transport, String ackToken) {
            this.transport = transport;
            this.ackToken = ackToken;
        }
    }
}

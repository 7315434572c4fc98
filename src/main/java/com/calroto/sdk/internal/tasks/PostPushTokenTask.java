/*
 * Sends a push token to the server through the transport and treats a false reply as failure. A
 * false reply and a TransportException both end in a LayerException of type UNKNOWN with the same
 * message; the second carries the transport error as its cause. Success yields null.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

/**
 * Registers a push GCM token w/ the server
 */
public class PostPushTokenTask extends SimpleTask {

    public PostPushTokenTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return postPushToken((Args) args);
    }

    private static Void postPushToken(Args args) {
        try {
            // The boolean reply decides the outcome: only true lets the task finish normally.
            boolean success = args.transport.setPushToken(args.token);
            if (!success) throw new LayerException(LayerException.Type.UNKNOWN, "Could not set GCM token");
            LayerClientImpl impl = args.client;
        } catch (TransportException e) {
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not set GCM token", e);
        }

        return null;
    }

    public static class Args {

        private final LayerClientImpl client;
        private final Transport transport;
        /**
         * Passed unchanged to Transport.setPushToken.
         */
        private final String token;

        public Args(LayerClientImpl client, Transport transport, String token) {
            this.client = client;
            this.transport = transport;
            this.token = token;
        }
    }
}

package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.Transport;

/**
 * Asks the transport to cancel a push. Any failure becomes an UNKNOWN LayerException.
 */
public class CancelPushTask extends SimpleTask {

    public CancelPushTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return cancelPush((Args) args);
    }

    private static Void cancelPush(Args args) {
        try {
            args.transport.cancelPush();
        } catch (Exception e) {
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not cancel push", e);
        }

        return null;
    }

    public static class Args {

        private final Transport transport;

        public Args(Transport transport) {
            this.transport = transport;
        }
    }
}

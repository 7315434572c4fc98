package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.Transport;

/**
 * Asks the transport to begin a push. Any failure becomes an UNKNOWN LayerException.
 */
public class BeginPushTask extends SimpleTask {

    public BeginPushTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return beginPush((Args) args);
    }

    private static Void beginPush(Args args) throws Exception {
        try {
            args.transport.beginPush();
        } catch (Exception e) {
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not begin push", e);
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

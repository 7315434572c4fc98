/*
 * Disconnects the transport, then blocks until its pending count falls to zero, polling every 10
 * ms. If the count is null right after disconnect, there is nothing to wait for and it returns at
 * once.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.Transport;

import java.util.concurrent.TimeUnit;

public class DisconnectTask extends SimpleTask {

    public DisconnectTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return disconnect((Args) args);
    }

    private static Void disconnect(Args args) {
        args.transport.disconnect();
        if (args.transport.getPendingCount() == null) return null;

        try {
            // Wait until the pending count drops to zero
            while (args.transport.getPendingCount() > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    // Restore the interrupt flag and stop waiting
                    Thread.currentThread().interrupt();
                    // The task then ends with null even though the count may still be above zero.
                    return null;
                }
            }
        } catch (NullPointerException e) {
            throw new LayerException(LayerException.Type.UNKNOWN, e);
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

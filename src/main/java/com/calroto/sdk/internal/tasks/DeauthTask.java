/*
 * Deauthenticates through the transport and accepts only response 200 as success. A
 * TransportException becomes a LayerException whose type comes from its error code, or
 * TRANSPORT_ERROR when it has no error code.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

/**
 * Remove the active session
 */
public class DeauthTask extends SimpleTask {

    public DeauthTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return deauthenticate((Args) args);
    }

    private static Void deauthenticate(Args args) {
        try {
            int response = args.transport.deauthenticate();
            switch (response) {
                case 200:
                    break;
                default:
                    // For example, a response of 500 throws with the message "Could not
                    // deauthenticate (500)".
                    throw new LayerException(LayerException.Type.UNKNOWN, "Could not deauthenticate (" + response + ")");
            }
        } catch (TransportException e) {
            // The null check guards the getValue() call below.
            if (e.getErrorCode() == null) {
                throw new LayerException(LayerException.Type.TRANSPORT_ERROR, e);
            } else {
                throw new LayerException(LayerException.Type.fromErrorCode(e.getErrorCode().getValue()), e);
            }
        } catch (Exception e) {
            // Covers exceptions other than TransportException thrown from the try block.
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

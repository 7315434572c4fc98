/*
 * Opens the transport connection as a RetryingTask. An SSL pinning status reports a TaskFailure
 * and turns retrying off. DEVICE_NOT_FOUND, HTTP_HEADER_NOT_FOUND and SESSION_NOT_FOUND error
 * codes end the task quietly with null. Any other TransportException is rethrown unchanged to the
 * superclass.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.backoff.BackOff;
import com.calroto.execution.task.RetryingTask;
import com.calroto.execution.task.TaskFailure;
import com.calroto.transport.client.StatusCode;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.thrift.sync.ErrorCode;

public class ConnectTask extends RetryingTask {

    public ConnectTask(BackOff scheduler, RetryingTask.CompleteCallback callback, RetryingTask.ProgressListener progress, Args args) {
        super(scheduler, callback, progress, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return connect((Args) args);
    }

    private Void connect(Args args) throws Exception {
        try {
            args.transport.connect();
        } catch (TransportException e) {
            ErrorCode errorCode;
            StatusCode statusCode;

            if ((statusCode = e.getStatusCode()) != null) {
                switch (statusCode) {
                    case SSL_PINNING_ERROR:
                        reportError(new TaskFailure(this, args, "Could not connect", e));
                        setRetryable(false);
                        return null;
                }
            }

            if ((errorCode = e.getErrorCode()) != null) {
                switch (errorCode) {
                    case DEVICE_NOT_FOUND:
                    case HTTP_HEADER_NOT_FOUND:
                    case SESSION_NOT_FOUND:
                        // Unlike in AuthTask, DEVICE_NOT_FOUND here neither clears the session nor
                        // requests re-authentication; it is treated like the other two codes.
                        return null;
                }
            }

            // Reached when neither check matched, including when both codes are null.
            throw e;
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

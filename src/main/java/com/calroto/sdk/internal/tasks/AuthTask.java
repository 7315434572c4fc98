/*
 * Authenticates the transport as a RetryingTask and sorts each failure into a quiet null result, a
 * reported failure with retrying off, or a thrown LayerException. SSL pinning errors and an
 * UNSPECIFIED_ERROR code report a TaskFailure and turn retrying off. Missing-header and
 * missing-session codes end quietly with null. DEVICE_NOT_FOUND clears the session and asks for
 * re-authentication through the ProgressCallback before throwing. Anything not raised by the
 * transport is wrapped as UNKNOWN.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.backoff.BackOff;
import com.calroto.execution.task.RetryingTask;
import com.calroto.execution.task.TaskFailure;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.StatusCode;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.thrift.sync.ErrorCode;

public class AuthTask extends RetryingTask {

    /**
     * Kept as the narrower ProgressCallback type so clearSession and reauthenticate can be called;
     * the same object also goes to the superclass.
     */
    final ProgressCallback progressCallback;

    public AuthTask(BackOff scheduler, RetryingTask.CompleteCallback callback, ProgressCallback progress, Args args) {
        super(scheduler, callback, progress, args);
        this.progressCallback = progress;
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return authenticate((Args) args);
    }

    private Void authenticate(Args args) throws Exception {
        try {
            args.transport.authenticate();
        } catch (TransportException e) {
            ErrorCode errorCode;
            StatusCode statusCode;

            // The status code is checked before the error code, so a pinning failure wins even
            // when an error code is also set.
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
                    case HTTP_HEADER_NOT_FOUND:
                    case SESSION_NOT_FOUND:
                        return null;
                    case DEVICE_NOT_FOUND:
                        progressCallback.clearSession();
                        progressCallback.reauthenticate();
                        // Breaking out of the switch reaches the throw below, so the task still
                        // fails after the session is cleared and re-authentication is requested.
                        break;
                    case UNSPECIFIED_ERROR:
                        reportError(new TaskFailure(this, args, "Could not authenticate",
                                new LayerException(LayerException.Type.fromErrorCode(e.getErrorCode().getValue()), "Could not authenticate", e)));
                        setRetryable(false);
                        return null;
                    default:
                        break;
                }
                // Thrown from inside a catch block, this LayerException is not caught by the catch
                // (Exception) clause below and reaches the caller with its mapped type.
                throw new LayerException(LayerException.Type.fromErrorCode(e.getErrorCode().getValue()), "Could not authenticate", e);
            } else {
                // Without an error code the failure is typed TRANSPORT_ERROR.
                throw new LayerException(LayerException.Type.TRANSPORT_ERROR, e);
            }
        } catch (Exception e) {
            // Only exceptions other than TransportException from authenticate() land here.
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

    public interface ProgressCallback extends RetryingTask.ProgressListener {
        void clearSession();

        void reauthenticate();
    }
}

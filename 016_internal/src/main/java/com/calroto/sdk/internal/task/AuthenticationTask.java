/*
 * Authenticates the transport on a background thread and reports the outcome to the client on the
 * UI thread. doInBackground calls authenticate on the Transport from the params and then reads the
 * user id from the client. Failures are stored in the result instead of being thrown.
 * onPostExecute raises an authentication error when one was stored, and otherwise announces the
 * user id if it is non-null.
 */
package com.calroto.sdk.internal.task;

import android.os.AsyncTask;

import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

public final class AuthenticationTask extends AsyncTask<AuthenticationTask.AuthenticationParams, Void, AuthenticationTask.AuthenticationResult> {
    private LayerClientImpl client;

    public static final class AuthenticationResult {
        Exception exception;
        String userId;
    }

    public AuthenticationTask(LayerClientImpl client) {
        this.client = client;
    }

    @Override
    protected AuthenticationResult doInBackground(AuthenticationParams... params) {
        // Only the first params entry is read, so execute must be given at least one.
        AuthenticationParams param = params[0];
        AuthenticationResult result = new AuthenticationResult();
        try {
            param.transport.authenticate();
            result.userId = this.client.getAuthenticatedUserId();
        } catch (TransportException e) {
            // A null status is also treated as an error, and its message reads "Unknown status
            // code: null".
            if (e.getStatus() == null) {
                result.exception = new IllegalStateException("Unknown status code: " + e.getStatus(), e);
            } else {
                switch (e.getStatus()) {
                    case UNAUTHORIZED:
                    case HTTP_HEADER_NOT_FOUND:
                        // Expected statuses: no error is reported.
                        break;
                    default:
                        result.exception = new IllegalStateException("Unknown status code: " + e.getStatus(), e);
                        break;
                }
            }
        } catch (Exception e2) {
            result.exception = e2;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AuthenticationResult result) {
        // An error takes precedence and is passed on with code 0 and the exception's message.
        if (result.exception != null) {
            result.exception.printStackTrace();
            this.client.alertAuthenticationError(0, result.exception.getMessage());
        } else if (result.userId != null) {
            this.client.alertAuthenticated(result.userId);
        }
    }

    public static final class AuthenticationParams {
        Transport transport;

        public AuthenticationParams(Transport transport) {
            this.transport = transport;
        }
    }
}

/*
 * Runs one authentication call on a background thread and reports the outcome to the owning client
 * on the main thread. doInBackground hands the params to performAuthentication, which turns the
 * transport's status code into an AuthenticationResult. onPostExecute then raises either an error
 * alert or an authenticated alert.
 */
package com.calroto.sdk.internal;

import android.os.AsyncTask;

import com.calroto.transport.session.Transport;

public final class AuthenticationTask extends AsyncTask<AuthenticationTask.AuthenticationParams, Void, AuthenticationTask.AuthenticationResult> {
    private LayerClientImpl client;

    public AuthenticationTask(LayerClientImpl client) {
        this.client = client;
    }

    private AuthenticationResult performAuthentication(AuthenticationParams... params) {
        // Only the first entry is read, and this line is outside the try, so an empty array throws
        // instead of giving an error result.
        AuthenticationParams authenticationParams = params[0];
        AuthenticationResult result = new AuthenticationResult();
        try {
            int statusCode = authenticationParams.messaging.authenticate();
            switch (statusCode) {
                case 200:
                    result.userId = client.getAuthenticatedUserId();
                    break;
                // A 401 leaves both fields null, so onPostExecute raises no alert at all.
                case 401:
                    break;
                default:
                    result.error = new IllegalStateException("Unknown status code: " + statusCode);
            }
        } catch (Exception ex) {
            result.error = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(AuthenticationResult result) {
        if (result.error != null) {
            result.error.printStackTrace();
            // The error code is always 0 here, so failures differ only by message.
            client.alertAuthenticationError(0, result.error.getMessage());
        } else if (result.userId != null) {
            client.alertAuthenticated(result.userId);
        }

    }

    @Override
    protected AuthenticationResult doInBackground(AuthenticationParams... params) {
        return performAuthentication(params);
    }

    public static final class AuthenticationParams {
        Transport messaging;

        public AuthenticationParams(Transport messaging) {
            this.messaging = messaging;
        }
    }

    public static final class AuthenticationResult {
        Exception error;
        String userId;
    }
}

/*
 * Deauthenticates the transport on a background thread and, on success, wipes local state on the
 * UI thread. doInBackground treats only status 200 as success, and any other code or thrown
 * exception becomes the result's exception. onPostExecute reports that exception as an
 * authentication error. Otherwise it clears the session, the sync persistence and the changeable
 * cache before announcing deauthentication.
 */
package com.calroto.sdk.internal.task;

import android.os.AsyncTask;

import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.transport.client.Transport;

public final class DeauthenticateTask extends AsyncTask<DeauthenticateTask.DeauthenticateParams, Void, DeauthenticateTask.DeauthenticateResult> {
    private LayerClientImpl client;

    public static final class DeauthenticateResult {
        Exception exception;
        Boolean success;
    }

    public static final class DeauthenticateParams {
        Transport transport;

        public DeauthenticateParams(Transport transport) {
            this.transport = transport;
        }
    }

    public DeauthenticateTask(LayerClientImpl client) {
        this.client = client;
    }

    @Override
    protected DeauthenticateResult doInBackground(DeauthenticateParams... params) {
        DeauthenticateParams param = params[0];
        DeauthenticateResult result = new DeauthenticateResult();
        // Initialized here so that success is never null when onPostExecute unboxes it.
        result.success = false;
        try {
            int statusCode = param.transport.deauthenticate();
            // Example: 200 sets success, while 401 or 204 becomes an IllegalStateException that
            // carries that code.
            switch (statusCode) {
                case 200:
                    result.success = true;
                    break;
                default:
                    result.exception = new IllegalStateException("Unknown status code: " + statusCode);
                    break;
            }
        } catch (Exception e) {
            result.exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DeauthenticateResult result) {
        if (result.exception != null) {
            result.exception.printStackTrace();
            this.client.alertAuthenticationError(0, result.exception.getMessage());
            return;
        }
        // Local state is cleared before the deauthenticated alert, so listeners run after the
        // session and caches are already empty.
        if (result.success.booleanValue()) {
            this.client.clearSession();
            this.client.getSyncPersistence().clear();
            this.client.getChangeableCache().clear();
            this.client.alertDeauthenticated();
        }
    }
}

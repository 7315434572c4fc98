/*
 * Runs deauthentication off the main thread: doInBackground hands its arguments to checkStatus,
 * which calls the transport and folds the status or any thrown exception into a DeauthResult.
 * onPostExecute then acts on that result. An error takes priority over the flag, and only a clean
 * 200 clears the session and sync persistence before alerting the client.
 */
package com.calroto.sdk.internal.task;

import android.os.AsyncTask;

import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.transport.client.Transport;

/**
 * DeauthenticateTask asks the transport to deauthenticate.  When the transport answers with
 * status 200, it clears the local session state; any other answer is reported as an
 * authentication error.
 */
public final class DeauthenticateTask
        extends AsyncTask<DeauthenticateTask.DeauthArgs, Void, DeauthenticateTask.DeauthResult> {

    private LayerClientImpl client;

    public DeauthenticateTask(LayerClientImpl layerClient) {
        this.client = layerClient;
    }

    // Code from doInBackground
    private static DeauthResult checkStatus(DeauthenticateTask.DeauthArgs... args) {
        // Only the first argument is read; an empty array throws outside the try.
        DeauthenticateTask.DeauthArgs arg = args[0];
        DeauthResult results;
        (results = new DeauthResult()).authorized = false;
        try {
            int statusCode;
            switch (statusCode = arg.transport.deauthenticate()) {
                case 200:
                    results.authorized = true;
                    break;
                default:
                    results.error = new IllegalStateException("Unknown status code: " + statusCode);
                    break;
            }

        } catch (Exception e) {
            // Any exception from the transport becomes the result's error, so onPostExecute
            // reports it instead of it escaping doInBackground.
            results.error = e;
        }
        return results;
    }

    @Override
    protected final void onPostExecute(DeauthResult x0) {
        DeauthResult result = x0;
        DeauthenticateTask task = this;
        if (result.error != null) {
            result.error.printStackTrace();
            // Passes error code 0 with the exception's message, which may be null.
            task.client.alertAuthenticationError(0, result.error.getMessage());
            return;
        }
        if (result.authorized) {
            task.client.clearSession();
            task.client.getSyncPersistence().clear();
            task.client.alertDeauthenticated();
        }
    }

    @Override
    protected final DeauthResult doInBackground(DeauthenticateTask.DeauthArgs... x0) {
        return DeauthenticateTask.checkStatus(x0);
    }

    /**
     * Item 0: Transport
     */
    public static final class DeauthArgs {
        Transport transport;

        public DeauthArgs(Transport transport) {
            this.transport = transport;
        }
    }

    public static final class DeauthResult {
        /**
         * Boxed, but checkStatus always sets it first, so unboxing in onPostExecute does not meet
         * null.
         */
        Boolean authorized;
        Exception error;
    }
}

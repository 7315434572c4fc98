/*
 * Opens a transport connection on a background thread and reports the outcome through a
 * ConnectionAlerter on the main thread. The task depends only on that interface, not on the
 * client, and uses just the first params entry.
 */
package com.calroto.sdk.internal;

import android.os.AsyncTask;

import com.calroto.transport.session.Transport;

public final class ConnectionTask extends AsyncTask<ConnectionTask.ConnectionParams, Void, ConnectionTask.ConnectionResult> {
    private ConnectionAlerter connectionAlerter;

    public ConnectionTask(ConnectionAlerter connectionAlerter) {
        this.connectionAlerter = connectionAlerter;
    }

    private static ConnectionResult connect(ConnectionParams... params) {
        ConnectionParams connectionParams = params[0];
        ConnectionResult result = new ConnectionResult();
        try {
            // Any exception is stored in the result, and a normal return counts as connected.
            connectionParams.transport.connect();
        } catch (Exception ex) {
            result.error = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ConnectionResult result) {
        if (result.error != null) {
            result.error.printStackTrace();
            // The error code is always 0, and the message may be null for exceptions that carry
            // none.
            connectionAlerter.alertConnectionError(0, result.error.getMessage());
        } else {
            connectionAlerter.alertConnectionConnected();
        }

    }

    @Override
    protected ConnectionResult doInBackground(ConnectionParams... params) {
        return connect(params);
    }

    public static final class ConnectionParams {
        Transport transport;

        public ConnectionParams(Transport transport) {
            this.transport = transport;
        }
    }

    public static final class ConnectionResult {
        Exception error;
    }
}

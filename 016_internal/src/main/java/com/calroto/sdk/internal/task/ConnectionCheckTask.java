/*
 * Connects the transport on a background thread and reports the result through a ConnectionAlerter
 * on the UI thread. Any exception from connect is kept in the result. onPostExecute turns it into
 * a connection error with code 0 and the exception's message, and otherwise reports the connection
 * as established.
 */
package com.calroto.sdk.internal.task;

import android.os.AsyncTask;

import com.calroto.sdk.internal.alert.ConnectionAlerter;
import com.calroto.transport.client.Transport;

public final class ConnectionCheckTask extends AsyncTask<ConnectionCheckTask.ConnectionCheckParams, Void, ConnectionCheckTask.ConnectionCheckResult> {
    private ConnectionAlerter alerter;

    public static final class ConnectionCheckResult {
        Exception exception;
    }

    public ConnectionCheckTask(ConnectionAlerter alerter) {
        this.alerter = alerter;
    }

    @Override
    protected ConnectionCheckResult doInBackground(ConnectionCheckParams... params) {
        // Only the first params entry is read.
        ConnectionCheckParams param = params[0];
        ConnectionCheckResult result = new ConnectionCheckResult();
        try {
            param.transport.connect();
        } catch (Exception e) {
            result.exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ConnectionCheckResult result) {
        // The early return means each run triggers exactly one alert, either an error or a
        // connected notice.
        if (result.exception != null) {
            result.exception.printStackTrace();
            this.alerter.alertConnectionError(0, result.exception.getMessage());
            return;
        }
        this.alerter.alertConnectionConnected();
    }

    public static final class ConnectionCheckParams {
        Transport transport;

        public ConnectionCheckParams(Transport transport) {
            this.transport = transport;
        }
    }
}

/*
 * Shuts down sync and the transport on a background thread, then reports disconnection or an error
 * through a ConnectionAlerter. doInBackground stops the SyncReconciler and waits for it to finish
 * before it disconnects the transport. It then polls every 100 ms until the transport reports no
 * active requests. An interrupt, or a null count met while polling, is stored as the exception and
 * reported as a connection error with code 0.
 */
package com.calroto.sdk.internal.task;

import android.os.AsyncTask;

import com.calroto.sdk.internal.alert.ConnectionAlerter;
import com.calroto.sdk.internal.sync.SyncReconciler;
import com.calroto.transport.client.Transport;

public final class DisconnectTask extends AsyncTask<DisconnectTask.DisconnectParams, Void, DisconnectTask.DisconnectResult> {
    private ConnectionAlerter alerter;

    public static final class DisconnectResult {
        Exception exception;
    }

    public DisconnectTask(ConnectionAlerter alerter) {
        this.alerter = alerter;
    }

    @Override
    protected DisconnectResult doInBackground(DisconnectParams... params) {
        DisconnectParams param = params[0];
        DisconnectResult result = new DisconnectResult();
        // Sync is stopped and fully terminated before the transport is disconnected, and an
        // interrupt during this wait skips the disconnect entirely.
        try {
            param.syncRecon.stop();
            param.syncRecon.awaitTermination();
        } catch (InterruptedException e) {
            result.exception = e;
            return result;
        }
        param.transport.disconnect();
        // A null count at this point skips the polling. If the count becomes null during the loop,
        // unboxing it throws the NullPointerException that is caught below.
        if (param.transport.getActiveRequestCount() != null) {
            try {
                // Poll until the transport has no active requests left.
                while (param.transport.getActiveRequestCount().intValue() > 0) {
                    try {
                        // Example: if the last request finishes about 250 ms after the disconnect,
                        // the loop sleeps three times and exits on the check at about 300 ms.
                        Thread.sleep(100L);
                    } catch (InterruptedException e2) {
                        result.exception = e2;
                        return result;
                    }
                }
            } catch (NullPointerException e3) {
                result.exception = e3;
                return result;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(DisconnectResult result) {
        if (result.exception != null) {
            result.exception.printStackTrace();
            this.alerter.alertConnectionError(0, result.exception.getMessage());
            return;
        }
        this.alerter.alertConnectionDisconnected();
    }

    public static final class DisconnectParams {
        SyncReconciler syncRecon;
        Transport transport;

        public DisconnectParams(SyncReconciler syncRecon, Transport transport) {
            this.syncRecon = syncRecon;
            this.transport = transport;
        }
    }
}

/*
 * Shuts down a sync session and its transport off the main thread, then reports the outcome to a
 * ConnectionAlerter. doInBackground runs the blocking teardown in reconcile and returns a Result.
 * The Result's error stays null on success, and onPostExecute raises either a connection-error
 * alert or a disconnected alert from it.
 */
package com.calroto.sdk.internal.task;

import android.os.AsyncTask;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.connection.ConnectionAlerter;
import com.calroto.sdk.internal.sync.SyncSession;
import com.calroto.transport.client.Transport;

public final class ConnectionTask extends AsyncTask<ConnectionTask.Params, Void, ConnectionTask.Result> {

    private ConnectionAlerter alerter;

    public static final class Params {
        SyncSession reconciler;
        Transport transport;

        public Params(SyncSession syncRecon, Transport transportClient) {
            this.reconciler = syncRecon;
            this.transport = transportClient;
        }
    }

    public static final class Result {
        /**
         * Null means teardown finished; it is set only when an exception is wrapped.
         */
        LayerException error;
    }

    public ConnectionTask(ConnectionAlerter connectionAlerter) {
        this.alerter = connectionAlerter;
    }

    @Override
    protected final void onPostExecute(Result result) {
        ConnectionTask task = this;
        // A non-null error takes the place of the disconnected alert, so each run fires exactly
        // one of the two alerter callbacks.
        if (result.error != null) {
            result.error.printStackTrace();
            task.alerter.alertConnectionError(result.error);
        } else {
            task.alerter.alertConnectionDisconnected();
        }
    }

    @Override
    protected final Result doInBackground(Params... paramsArr) {
        return reconcile(paramsArr);
    }

    private static Result reconcile(Params... paramsArr) {
        // Only the first Params is read, so execute must be given at least one.
        Params params = paramsArr[0];
        Result result = new Result();
        try {
            // The session is stopped and waited on first, then the transport is disconnected, then
            // in-flight requests are drained.
            params.reconciler.stop();
            params.reconciler.awaitTermination();
            params.transport.disconnect();
            // A null count skips draining. If the count turns null mid-loop, the resulting
            // NullPointerException is returned as an UNKNOWN error.
            if (params.transport.getActiveRequestCount() != null) {
                try {
                    // Poll until the transport reports no remaining active requests.
                    while (params.transport.getActiveRequestCount().intValue() > 0) {
                        try {
                            // Polls every 100 ms; an interrupt during the sleep is ignored and
                            // polling goes on.
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (NullPointerException e) {
                    result.error = new LayerException(LayerException.Type.UNKNOWN, e);
                    return result;
                }
            }
        } catch (InterruptedException e2) {
            // An interruption raised by the shutdown calls also becomes an UNKNOWN error.
            result.error = new LayerException(LayerException.Type.UNKNOWN, e2);
        }
        return result;
    }
}

/*
 * Background task that unregisters the device from GCM and then overwrites this user's stored
 * registration ID with an empty string, keeping the current app version. Gcm.register reads an
 * empty ID as no registration, so the next register call asks GCM for a new one.
 */
package com.calroto.sdk.internal.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.async.backoff.BackoffStrategy;
import com.calroto.async.task.BackoffTask;
import com.calroto.sdk.internal.utils.Logging;

import java.io.IOException;
import java.util.UUID;

final class Gcm$2 extends BackoffTask<Void, Boolean> {
    private final GoogleCloudMessaging gcm;
    private final Context context;
    private final UUID userId;

    Gcm$2(BackoffStrategy backoffStrategy,
          BackoffTask.ResultListener resultListener,
          BackoffTask.FailureListener failureListener,
          GoogleCloudMessaging gcm,
          Context context,
          UUID userId
    ) {
        super(backoffStrategy, null, null);
        this.gcm = gcm;
        this.context = context;
        this.userId = userId;
    }

    @Override
    protected final Boolean doWork(Void arg) throws Exception {
        // The thread name is restored in finally, so a rename during the work does not stick to a
        // pooled thread.
        String originalThreadName = Thread.currentThread().getName();
        try {
            Logging.log(Log.VERBOSE, "Unregistering GCM...");
            gcm.unregister();

            // Save it
            SharedPreferences prefs = Gcm.getPreferences(context, userId);
            int appVersion = Gcm.getAppVersion(context);
            Logging.log(Log.VERBOSE, "Saving GCM registration ID for app version " + appVersion);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", "");
            editor.putInt("appVersion", appVersion);
            editor.commit();
            Logging.log(Log.VERBOSE, "GCM unregistered");
            return true;
        } catch (IOException ex) {
            // TODO: handle?
            Logging.log(ex);
            // The IOException is logged and false is returned rather than rethrown, unlike the
            // registration task in Gcm, which rethrows.
            return false;
        } finally {
            Thread.currentThread().setName(originalThreadName);
        }
    }
}

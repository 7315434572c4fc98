/*
 * Registers and unregisters the device with Google Cloud Messaging on an executor the caller
 * supplies. It caches the registration id per user in SharedPreferences. register decides on the
 * calling thread whether the cached id can be reused. The background task then asks GCM for an id
 * only when needed, passes the id to the client and saves it with the current app versionCode.
 * unregister stores an empty id, so the next register asks GCM again.
 */
package com.calroto.sdk.internal.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.common.execution.ExecutionConfig;
import com.calroto.common.tasks.Task;
import com.calroto.sdk.internal.LayerClientImpl;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Gcm {
    /**
     * The cached id is dropped when it is missing or was saved under another versionCode; for
     * example, an id saved with version 3 while the app is at 4 becomes null and forces a new GCM
     * request.
     */
    public static void register(Executor executor, final Context context, final LayerClientImpl impl, final UUID userId, final String senderId) {
        final GoogleCloudMessaging messaging = GoogleCloudMessaging.getInstance(context);
        SharedPreferences preferences = getPreferences(context, userId);
        String regId = preferences.getString("registration_id", "");
        if (regId.isEmpty()) {
            Log.i("Gcm", "Registration not found.");
            regId = null;
        } else if (preferences.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
            Log.i("Gcm", "App version changed.");
            regId = null;
        }
        // Copied into a final local so the anonymous Task can capture the value chosen above.
        final String storedRegId = regId;
        final ExecutionConfig config = new ExecutionConfig.Builder().timeout(60000).build();
        executor.execute(new Task(config, null, null) {
            private String register() throws Exception {
                String result = null;
                Thread th = Thread.currentThread();
                String originalName = th.getName();
                // The worker thread is renamed only while the task runs; the finally block
                // restores the old name even when an exception is thrown.
                th.setName("GCM Registration");
                try {
                    String registrationId;
                    Log.d("Gcm", "Registering...");
                    // Only ask GCM for a new id when no valid one is stored.
                    if (storedRegId == null) {
                        registrationId = messaging.register(new String[]{senderId});
                    } else {
                        registrationId = storedRegId;
                    }
                    result = "Device registered, registration ID=" + registrationId;
                    // The client gets the id before the preferences are written; an IOException
                    // from messaging.register skips both steps.
                    impl.setGcmRegistrationId(registrationId);
                    SharedPreferences prefs = getPreferences(context, userId);
                    int i = Gcm.getAppVersion(context);
                    Log.i("Gcm", "Saving regId on app version " + i);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("registration_id", registrationId);
                    editor.putInt("appVersion", i);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the executor thread, not the caller's.
                    editor.commit();
                    Log.d("Gcm", "Registered");
                } catch (IOException ex) {
                    result = "Error :" + ex.getMessage();
                    Log.d("Gcm", "IO Exception; is this a simulator? " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    th.setName(originalName);
                }
                return result;
            }

            @Override
            protected final Object perform(Object input) throws Exception {
                return register();
            }
        });
    }

    public static void unregister(Executor executor, final Context context, final UUID userId) {
        final GoogleCloudMessaging messaging = GoogleCloudMessaging.getInstance(context);
        final ExecutionConfig config = new ExecutionConfig.Builder().timeout(60000).build();
        executor.execute(new Task(config, null, null) {
            private Boolean unregister() throws Exception {
                Thread th = Thread.currentThread();
                String originalName = th.getName();
                th.setName("GCM Unregistration");
                try {
                    Log.d("Gcm", "Unregistering...");
                    // Local state is cleared only after messaging.unregister returns; if it throws
                    // IOException, the stored id is kept.
                    messaging.unregister();
                    SharedPreferences prefs = getPreferences(context, userId);
                    int i = Gcm.getAppVersion(context);
                    Log.i("Gcm", "Saving regId on app version " + i);
                    SharedPreferences.Editor editor = prefs.edit();
                    // An empty string is the same value register reads as "Registration not
                    // found".
                    editor.putString("registration_id", "");
                    editor.putInt("appVersion", i);
                    editor.commit();
                    Log.d("Gcm", "Unregistered");
                    return Boolean.valueOf(true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return Boolean.valueOf(false);
                } finally {
                    th.setName(originalName);
                }
            }

            @Override
            protected final Object perform(Object input) throws Exception {
                return unregister();
            }
        });
    }

    /**
     * Each user gets a separate preferences file named "gcm." plus the UUID's string form; mode 0
     * makes the file private to the app.
     */
    static SharedPreferences getPreferences(Context context, UUID uuid) {
        return context.getSharedPreferences("gcm." + uuid, 0);
    }

    /**
     * Reads the versionCode of the app's own package; a NameNotFoundException is rethrown
     * unchecked, so callers get no checked failure.
     */
    static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}

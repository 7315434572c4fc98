/*
 * Registers the device for Google Cloud Messaging for each user and hands the registration id to
 * the client as its push token. The id is cached in per-user shared preferences together with the
 * app version code. register reuses a cached id only when it was stored under the current version
 * code; otherwise it asks GCM for a new id on a background AsyncTask. unregister clears the cached
 * id on a background task. Both store the current version code after success.
 */
package com.calroto.sdk.internal.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.sdk.internal.LayerClientImpl;

import java.io.IOException;
import java.util.UUID;

public class Gcm {
    public static void register(final Context context,final LayerClientImpl client, final UUID userId, final String senderId) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        // The cache is read on the calling thread, while the network work runs in the background
        // task.
        SharedPreferences prefs = getPreferences(context, userId);
        // An empty stored value means there is no registration. For example, a stored version code
        // of 12 with a current code of 13 also discards the id.
        String regId = prefs.getString("registration_id", "");
        if (regId.isEmpty()) {
            Log.i("Gcm", "Registration not found.");
            regId = null;
        } else {
            // A registration ID stored under another app version is not reused.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i("Gcm", "App version changed.");
                regId = null;
            }
        }
        // Copied into a final local so the anonymous task can read it.
        final String registrationId = regId;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {

                    String regId = registrationId;
                    if (regId == null) {
                        // This is a blocking network call, made inside doInBackground so it runs
                        // off the calling thread.
                        regId = gcm.register(senderId);
                    }
                    msg = "Device registered, registration ID=" + regId;

                    // The token is posted even when the cached id is reused, so every register
                    // call reports it to the client again.
                    client.postPushToken(regId);

                    SharedPreferences prefs = getPreferences(context, userId);
                    int appVersion = getAppVersion(context);
                    Log.i("Gcm", "Saving regId on app version " + appVersion);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Preferences are written only after postPushToken returns, and an IOException
                    // skips the write entirely.
                    editor.putString("registration_id", regId);
                    editor.putInt("appVersion", appVersion);
                    // commit writes synchronously, which happens here on the background thread.
                    editor.commit();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d("Gcm", "IO Exception; is this a simulator? " + ex.getMessage());
                    ex.printStackTrace();
                }
                return msg;
            }

        }.execute(null, null, null);
    }

    public static void unregister(final Context context, final LayerClientImpl client, final UUID userId) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
           new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // The stored id is reset to empty only after unregister succeeds. On an
                        // IOException the old id stays cached.
                        gcm.unregister();

                        SharedPreferences prefs = getPreferences(context, userId);
                        int appVersion = getAppVersion(context);
                        Log.i("Gcm", "Saving regId on app version " + appVersion);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("registration_id", "");
                        editor.putInt("appVersion", appVersion);
                        editor.commit();
                        return true;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }

            }.execute(null, null, null);
        }

    /**
     * The file name is "gcm." followed by the user's UUID, which keeps ids of different users
     * apart on one device. Mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences getPreferences(Context context, UUID userId) {
        return context.getSharedPreferences("gcm." + userId, 0);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is the value compared against the stored appVersion when deciding
            // whether to reuse an id.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found is unexpected, so it surfaces as an unchecked
            // exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}

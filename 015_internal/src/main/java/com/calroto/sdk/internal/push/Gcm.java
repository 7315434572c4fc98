/*
 * Gets a GCM registration ID for a user, hands it to the client and caches it in per-user shared
 * preferences together with the app's versionCode; unregistering clears the cached ID. register
 * reuses a cached ID only when the stored version matches the running one, and otherwise asks GCM
 * for a new ID. Work runs on the caller's executor as backoff tasks, and a static reference keeps
 * the latest registration task so that starting a new one aborts the previous one.
 */
package com.calroto.sdk.internal.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.async.backoff.BackoffStrategy;
import com.calroto.async.backoff.SimpleBackoff;
import com.calroto.async.task.BackoffTask;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.utils.Logging;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles Google Cloud Message (GCM) registration and unregistration
 */
public class Gcm {
    /**
     * Holds the latest registration task started by registerWithGcm; unregistration tasks are not
     * stored here.
     */
    private static final AtomicReference<BackoffTask> currentTask = new AtomicReference<BackoffTask>(null);

    /**
     * Used when you need to re-register with GCM
     */
    public static void register(Executor executor, final Context context, final LayerClientImpl client, final UUID userId, final String senderId) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        String regId = null;
        // TODO: technically we don't need to re-store this if it came from the prefs
        SharedPreferences prefs = getPreferences(context, userId);
        String regIdFromPrefs = prefs.getString("registration_id", "");
        if (regIdFromPrefs.isEmpty()) {
            Logging.log(Log.VERBOSE, "GCM registration not found.");
        } else {
            // A missing version reads as Integer.MIN_VALUE, which matches no real versionCode;
            // with an ID saved at version 7 and the app now at 8, regId stays null and a fresh
            // registration is requested.
            int usersAppVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentAppVersion = getAppVersion(context);

            if (usersAppVersion != currentAppVersion) {
                Logging.log(Log.VERBOSE, "App version changed.");
            } else {
                regId = regIdFromPrefs;
            }
        }

        registerWithGcm(executor, context, senderId, client, gcm, userId, regId);
    }

    /**
     * Skips the cache, although a null id still makes the task ask GCM for a new one.
     */
    public static void registerWithId(Executor executor, final Context context, final LayerClientImpl client, final UUID userId, final String senderId, String id) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        registerWithGcm(executor, context, senderId, client, gcm, userId, id);
    }

    public static void unregister(Executor executor, Context context, UUID userId) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        SimpleBackoff backoffStrategy = new SimpleBackoff.Builder()
                .setMaxDelay(60000)
                .build();
        // The Gcm$2 task is executed directly and is not stored in currentTask.
        BackoffTask task = new Gcm$2(backoffStrategy, null, null, gcm, context, userId);
        executor.execute(task);
    }

    static SharedPreferences getPreferences(Context context, UUID userId) {
        // There is one preferences file per user ID, so registrations of different users on one
        // device stay apart; Gcm$2 writes the same file.
        return context.getSharedPreferences("gcm." + userId, Context.MODE_PRIVATE);
    }

    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is rethrown unchecked, with the original exception kept only in
            // the message.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private static void registerWithGcm(Executor executor, final Context context, final String senderId, final LayerClientImpl client, final GoogleCloudMessaging gcm, final UUID userId, final String regIdMaybe) {
        BackoffStrategy backoffStrategy =  new SimpleBackoff.Builder()
                .setMaxDelay(60000)
                .build();

        BackoffTask task = new BackoffTask<Void, Void>(backoffStrategy, null, null) {
            @Override
            protected final Void doWork(Void arg) throws Exception {
                String originalThreadName = Thread.currentThread().getName();
                try {
                    Logging.log("Registering GCM...");
                    String registrationId;
                    if (regIdMaybe == null) {
                        registrationId = gcm.register(new String[] { senderId });
                    } else {
                        registrationId = regIdMaybe;
                    }

                    // The client gets the ID first; the preferences write then records it with the
                    // version, so a later register can reuse it.
                    client.setGcmRegistrationId(registrationId);

                    // Persist the regID - no need to register again.
                    SharedPreferences prefs = getPreferences(context, userId);
                    int appVersion = getAppVersion(context);
                    Logging.log(Log.VERBOSE, "Saving GCM registration ID for app version " + appVersion);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("registration_id", registrationId);
                    editor.putInt("appVersion", appVersion);
                    editor.commit();

                    Logging.log("GCM registered");
                } catch (IOException e) {
                    Logging.log("IO Exception; does this devices or simulator need Google Play Services?", e);
                    // The exception is rethrown after logging so that BackoffTask sees the
                    // failure; any thread-name change is still undone in finally.
                    throw e;
                } finally {
                    Thread.currentThread().setName(originalThreadName);
                }
                return null;
            }
        };

        // Only allow one registration task at a time.
        // Force-cancel the current one, if any.
        BackoffTask lastTask = currentTask.get();
        // abort(true) is called on the previous task whether or not it has already finished.
        if (lastTask != null) {
            lastTask.abort(true);
        }
        currentTask.set(task);
        executor.execute(task);
    }
}

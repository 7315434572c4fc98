/*
 * Keeps two private SharedPreferences files keyed by a user UUID's string form: one maps it to an
 * app UUID, the other to a provider ID. put writes both entries and remove deletes both, each file
 * committed separately through writePreference.
 */
package com.calroto.sdk.internal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppIdCache {

    // Layer User ID |TAB| Layer App ID
    private static final String LAYER_USER_APP_ID_PREFS_CACHE_NAME = "layer_user_app_cache";
    // Layer User ID |TAB| Origin User ID
    private static final String LAYER_USER_PROVIDER_USER_ID_PREFS_CACHE_NAME = "layer_user_provider_user_cache";

    private final Context context;

    public AppIdCache(Context context) {
        this.context = context;
    }

    /**
     * A null providerId turns the second write into a removal of that user's provider entry, while
     * the app ID is still stored.
     */
    public final void put(UUID userId, UUID appId, String providerId) {
        writePreference(LAYER_USER_APP_ID_PREFS_CACHE_NAME, userId.toString(), appId.toString());
        writePreference(LAYER_USER_PROVIDER_USER_ID_PREFS_CACHE_NAME, userId.toString(), providerId);
    }

    public final void remove(UUID userId) {
        writePreference(LAYER_USER_APP_ID_PREFS_CACHE_NAME, userId.toString(), null);
        writePreference(LAYER_USER_PROVIDER_USER_ID_PREFS_CACHE_NAME, userId.toString(), null);
    }

    // Preferences helpers
    private SharedPreferences getPreferences(String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * A null value deletes keyName; any other value replaces whatever string was stored. commit()
     * writes synchronously before returning.
     */
    private void writePreference(String fileName, String keyName, String value) {
        if (value == null) {
            SharedPreferences.Editor editor = getPreferences(fileName).edit();
            editor.remove(keyName);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = getPreferences(fileName).edit();
            editor.putString(keyName, value);
            editor.commit();
        }
    }

}

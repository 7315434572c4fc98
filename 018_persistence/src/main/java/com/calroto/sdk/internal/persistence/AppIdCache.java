/*
 * Stores, in Android SharedPreferences, a mapping from a Layer user ID to an app ID and a provider
 * user ID, plus the most recently set app ID. Every write goes through writePreference, which
 * commits synchronously and treats a null value as removal.
 */
package com.calroto.sdk.internal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Persists and caches App Ids
 */
public class AppIdCache {

    private final Context context;

    public AppIdCache(Context context) {
        this.context = context;
    }

    /**
     * Maps a Layer user ID to its app ID and provider user ID
     */
    public final void cacheUserMapping(final UUID layerUserId, final UUID appId, final String userId) {
        // Both entries use the same Layer user ID string as key, in two separate preference files;
        // a null userId removes the provider entry instead of storing it.
        writePreference("layer_user_app_cache", layerUserId.toString(), appId.toString());
        writePreference("layer_user_provider_user_cache", layerUserId.toString(), userId);
    }

    public final void clearUserMapping(UUID layerUserId) {
        // Passing null makes writePreference delete each key.
        writePreference("layer_user_app_cache", layerUserId.toString(), null);
        writePreference("layer_user_provider_user_cache", layerUserId.toString(), null);
    }

    public final void setLastAppId(final UUID appId) {
        writePreference("layer_last_app_cache", "app_id", appId.toString());
    }

    public final UUID getLastAppId() {
        String appId = getPreferences("layer_last_app_cache").contains("app_id") ?
                getPreferences("layer_last_app_cache").getString("app_id", null) : null;
        // Returns null when nothing was ever stored; a stored string that is not a valid UUID
        // makes UUID.fromString throw IllegalArgumentException.
        return appId == null ? null : UUID.fromString(appId);
    }

    private SharedPreferences getPreferences(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return this.context.getSharedPreferences(name, 0);
    }

    private void writePreference(String prefsName, String prefName_key, String value) {
        // If there's no value, remove the preference
        if (value == null) {
            SharedPreferences.Editor ed = getPreferences(prefsName).edit();
            ed.remove(prefName_key);
            // commit() writes before returning, so a read right after sees the change.
            ed.commit();
            return;
        }

        // Otherwise put the value into the preference
        SharedPreferences.Editor ed = getPreferences(prefsName).edit();
        ed.putString(prefName_key, value);
        ed.commit();
    }
}

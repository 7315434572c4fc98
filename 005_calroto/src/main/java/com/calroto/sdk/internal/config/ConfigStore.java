/*
 * Persists client configuration in Android SharedPreferences. loadConfig falls back to the
 * supplied default when nothing is stored, and saveConfig writes the endpoint, certificates and
 * API URLs as strings.
 */
package com.calroto.sdk.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.calroto.transport.config.Config;
import com.calroto.transport.config.ConfigResolver;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class ConfigStore extends ConfigResolver {
    private Context context;
    private Config defaultConfig;

    public ConfigStore(Context context, Config defaultConfig, URL configUrl) {
        super(configUrl);
        this.context = context;
        this.defaultConfig = defaultConfig;
    }

    private SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE, and the same preferences file backs both load and save.
        return context.getSharedPreferences("client_config", 0);
    }

    @Override
    public Config loadConfig() {
        SharedPreferences preferences = getPreferences();
        Map<String, ?> configMap = preferences.getAll();
        // An empty store, such as before the first save, yields the default config unchanged.
        if (configMap == null || configMap.isEmpty()) {
            return this.defaultConfig;
        }
        return fromMap(configMap);
    }

    @Override
    public void saveConfig(Config config) {
        SharedPreferences.Editor editor = getPreferences().edit();
        Map<String, String> map = new HashMap<>();
        // A null URL from the config throws NullPointerException here, before anything is written.
        map.put(ENDPOINT_URL_KEY, config.getEndpointUrl().toString());
        map.put(CERTIFICATES_URL_KEY, config.getCertificatesUrl().toString());
        map.put(API_URL_KEY, config.getApiUrl().toString());
        for (String key : map.keySet()) {
            editor.putString(key, map.get(key));
        }

        // commit writes synchronously, so saveConfig returns only after the values are stored.
        editor.commit();
    }
}

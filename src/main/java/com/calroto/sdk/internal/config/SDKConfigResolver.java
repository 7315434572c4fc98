/*
 * Persists service endpoints in the app-private "client_config" SharedPreferences and reads them
 * back, falling back to the supplied default ServiceConfig when nothing is stored. saveConfig
 * writes the three URL strings under ConfigResolver's key constants, and loadConfig passes every
 * stored entry to the inherited parseConfig, so both sides must agree on those keys.
 */
package com.calroto.sdk.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.calroto.transport.config.ConfigResolver;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.client.TransportContext;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SDKConfigResolver extends ConfigResolver {

    private Context context;
    private ServiceConfig defaultConfig;

    public SDKConfigResolver(Context context, ServiceConfig defaultConfig, TransportContext transportContext, URL configUrl) {
        super(transportContext, configUrl);
        this.context = context;
        this.defaultConfig = defaultConfig;
    }

    /**
     * Looked up on each call rather than cached; MODE_PRIVATE keeps the file readable only by this
     * app.
     */
    private SharedPreferences getConfigPrefs(){
        return context.getSharedPreferences(
                "client_config", Context.MODE_PRIVATE
        );
    }

    @Override
    public final ServiceConfig loadConfig() {
        SharedPreferences prefs = getConfigPrefs();
        Map<String,?> storedConfig = prefs.getAll();
        // With nothing stored, the default object itself is returned, not a copy.
        if (storedConfig == null || storedConfig.isEmpty()) {
            return defaultConfig;
        }
        return parseConfig(storedConfig);
    }

    @Override
    public final void saveConfig(ServiceConfig config) {
        SharedPreferences prefs = getConfigPrefs();
        SharedPreferences.Editor config_edit = prefs.edit();
        Map<String,String> configValues = new HashMap<String, String>();
        configValues.put(ConfigResolver.AUTHENTICATION_URL_KEY, config.getAuthenticationUrl().toString());
        configValues.put(ConfigResolver.CERTIFICATES_URL_KEY, config.getCertificatesUrl().toString());
        configValues.put(ConfigResolver.SYNC_URL_KEY, config.getSyncUrl().toString());
        Map<String,String> configMap = configValues;
        // Entries already stored under other keys are left in place, so loadConfig will pass them
        // to parseConfig too.
        for( String config_key: configMap.keySet() ){
            config_edit.putString(config_key, configMap.get(config_key));
        }
        // commit() writes synchronously before returning, so the calling thread blocks on the disk
        // write.
        config_edit.commit();
    }
}

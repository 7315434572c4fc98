/*
 * Refreshes client configuration in the background. It loads the stored config and fetches the
 * current one. When they differ, it merges them, saves the merge and reconnects the client. The
 * main-thread step only logs failures.
 */
package com.calroto.sdk.internal;

import android.os.AsyncTask;

import com.calroto.transport.config.Config;
import com.calroto.transport.config.ConfigResolver;

import java.io.IOException;

final class ConfigUpdateTask extends AsyncTask<ConfigResolver, Void, ConfigUpdateTask.ConfigUpdateResult> {
    LayerClientImpl client;

    public ConfigUpdateTask(LayerClientImpl client) {
        this.client = client;
    }

    private ConfigUpdateResult updateConfig(ConfigResolver... params) {
        ConfigResolver configResolver = params[0];
        client.getConfigAlerter();
        ConfigUpdateResult result = new ConfigUpdateResult();
        try {
            Config existingConfig = configResolver.loadConfig();
            Config newConfig = configResolver.fetchConfig();
            // Returning here leaves error null, so an unchanged config counts as success and no
            // reconnect happens.
            if (!configResolver.hasChanged(existingConfig, newConfig)) {
                return result;
            }

            Config mergeConfig = configResolver.merge(existingConfig, newConfig);
            configResolver.saveConfig(mergeConfig);
            // Called on the background thread, and only after the merged config has been saved.
            client.reconnect();
        } catch (IOException e) {
            // Only IOException is caught; any other exception from the resolver or from reconnect
            // escapes doInBackground.
            result.error = e;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ConfigUpdateResult result) {
        if (result.error != null) {
            result.error.printStackTrace();
        }
        // Nothing to do if it was successful.
    }

    @Override
    protected ConfigUpdateResult doInBackground(ConfigResolver... params) {
        return updateConfig(params);
    }

    public static final class ConfigUpdateResult {
        Exception error;
    }
}

/*
 * Refreshes the service configuration. It reads the cached config, fetches a fresh one, and only
 * when the resolver reports a change does it merge the two, save the merged result and notify the
 * client through onConfigUpdated. An IOException in any of these steps is rethrown as a
 * LayerException of type UNKNOWN. An unchanged config leaves storage and the client untouched.
 */
package com.calroto.sdk.internal.tasks;

import com.calroto.execution.task.SimpleTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.alerters.ConfigAlerter;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.config.ConfigResolver;

import java.io.IOException;

public class FetchConfigTask extends SimpleTask {

    public FetchConfigTask(SimpleTask.CompleteCallback callback, Args args) {
        super(callback, args);
    }

    @Override
    protected final Object runTask(Object args) throws Exception {
        return fetchConfig((Args) args);
    }

    private static Void fetchConfig(Args args) {
        try {
            // The cached config is read before the fetch, so the comparison uses the values held
            // before this run.
            ServiceConfig oldConfig = args.resolver.getCachedConfig();
            ServiceConfig newConfig = args.resolver.fetchConfig();

            if (args.resolver.hasChanged(oldConfig, newConfig)) {
                // Old and new are passed in that order, as merge receives them.
                ServiceConfig mergedConfig = args.resolver.merge(oldConfig, newConfig);
                args.resolver.save(mergedConfig);

                if (args.alerter != null) {
                    ConfigAlerter alerter = args.alerter;
                }

                // Called after save, so the merged config is already stored when the client is
                // notified.
                args.client.onConfigUpdated();
            }

            if (args.alerter != null) {
                ConfigAlerter alerter = args.alerter;
            }
        } catch (IOException e) {
            if (args.alerter != null) {
                ConfigAlerter alerter = args.alerter;
            }
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not fetch config", e);
        }

        return null;
    }

    public static class Args {

        private final ConfigResolver resolver;
        private final ConfigAlerter alerter;
        private final LayerClientImpl client;

        public Args(ConfigResolver resolver, ConfigAlerter alerter, LayerClientImpl client) {
            this.resolver = resolver;
            this.alerter = alerter;
            this.client = client;
        }
    }
}

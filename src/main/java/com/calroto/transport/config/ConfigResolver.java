/*
 * Keeps one ServiceConfig of three endpoint URLs: resolve loads it once through the subclass's
 * loadConfig and caches it, and save writes it through saveConfig before replacing that cache.
 * fetchConfig reads a fresh config over HTTP as a JSON object and turns it into the same three
 * URLs through parseConfig. merge fills the gaps of a new config from an old one, and hasChanged
 * compares two configs by the string forms of their URLs. Subclasses supply only the storage;
 * callers choose when to fetch, merge and save.
 */
package com.calroto.transport.config;

import com.calroto.transport.client.TransportContext;
import com.calroto.transport.util.URLs;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the service endpoints: the stored config, else the defaults, updated from the config URL.
 */
public abstract class ConfigResolver {
    public static final String AUTHENTICATION_URL_KEY = "authentication_url";
    public static final String CERTIFICATES_URL_KEY = "certificates_url";
    public static final String SYNC_URL_KEY = "sync_url";

    private final TransportContext mTransportContext;
    private final URL mConfigUrl;
    private ServiceConfig mConfig;

    public ConfigResolver(TransportContext transportContext, URL configUrl) {
        mTransportContext = transportContext;
        mConfigUrl = configUrl;
    }

    public abstract ServiceConfig loadConfig();

    public abstract void saveConfig(ServiceConfig config);

    /**
     * @return the config in use, loading it on first use
     */
    public synchronized ServiceConfig resolve() {
        // The check runs under the lock, so concurrent first calls load only once; a null returned
        // by loadConfig is not cached, so the next call loads again.
        if (mConfig == null) {
            mConfig = loadConfig();
        }
        return mConfig;
    }

    public ServiceConfig getCachedConfig() {
        return resolve();
    }

    /**
     * Fetches the config from the config URL: a JSON object with the three URL keys.
     */
    public ServiceConfig fetchConfig() throws IOException {
        Request request = new Request.Builder().url(mConfigUrl)
                .header("User-Agent", String.valueOf(mTransportContext.getUserAgent())).build();
        Response response = new OkHttpClient().newCall(request).execute();
        // Only exactly 200 is accepted, so even 204 fails; the body is closed before throwing so
        // its connection is released.
        if (response.code() != 200) {
            response.body().close();
            throw new IOException("Error when fetching config: " + response.code());
        }
        try {
            JSONObject json = new JSONObject(response.body().string());
            Map<String, Object> values = new HashMap<String, Object>();
            // Every top-level key is copied, not only the three URL keys; parseConfig looks up
            // just those three and ignores the rest.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
            return parseConfig(values);
        } catch (JSONException e) {
            // Broken JSON is rethrown as an IOException with the parse error as its cause, the
            // same type network failures already use.
            throw new IOException("Malformed config", e);
        }
    }

    public boolean hasChanged(ServiceConfig oldConfig, ServiceConfig newConfig) {
        // Comparing string forms avoids URL.equals, which can resolve host names, and lets two
        // nulls count as equal: null against null compares "null" with "null" and reports no
        // change.
        return !String.valueOf(oldConfig.getAuthenticationUrl()).equals(String.valueOf(newConfig.getAuthenticationUrl()))
                || !String.valueOf(oldConfig.getCertificatesUrl()).equals(String.valueOf(newConfig.getCertificatesUrl()))
                || !String.valueOf(oldConfig.getSyncUrl()).equals(String.valueOf(newConfig.getSyncUrl()));
    }

    /**
     * @return the new config, with the old one's URLs where the new one has none
     */
    public ServiceConfig merge(ServiceConfig oldConfig, ServiceConfig newConfig) {
        // Field by field, a null in newConfig keeps the old URL: new (a, null, c) over old (x, y,
        // z) gives (a, y, c).
        return new Urls(
                newConfig.getAuthenticationUrl() != null ? newConfig.getAuthenticationUrl() : oldConfig.getAuthenticationUrl(),
                newConfig.getCertificatesUrl() != null ? newConfig.getCertificatesUrl() : oldConfig.getCertificatesUrl(),
                newConfig.getSyncUrl() != null ? newConfig.getSyncUrl() : oldConfig.getSyncUrl());
    }

    public synchronized void save(ServiceConfig config) {
        // Persisted before the cache changes, so if saveConfig throws, resolve keeps returning the
        // previous config.
        saveConfig(config);
        mConfig = config;
    }

    /**
     * Reads the three URL keys; a missing key gives a null URL.
     */
    public ServiceConfig parseConfig(Map<String, ?> values) {
        return new Urls(url(values.get(AUTHENTICATION_URL_KEY)), url(values.get(CERTIFICATES_URL_KEY)), url(values.get(SYNC_URL_KEY)));
    }

    private static URL url(Object value) {
        // The value is turned into a string first, so any JSON value type reaches URLs.create as
        // its text.
        return value == null ? null : URLs.create(value.toString());
    }

    /**
     * Holder for both parsed and merged configs; it does not override equals, so comparison goes
     * through hasChanged.
     */
    private static class Urls implements ServiceConfig {
        private final URL mAuthenticationUrl;
        private final URL mCertificatesUrl;
        private final URL mSyncUrl;

        Urls(URL authenticationUrl, URL certificatesUrl, URL syncUrl) {
            mAuthenticationUrl = authenticationUrl;
            mCertificatesUrl = certificatesUrl;
            mSyncUrl = syncUrl;
        }

        @Override
        public URL getCertificatesUrl() {
            return mCertificatesUrl;
        }

        @Override
        public URL getAuthenticationUrl() {
            return mAuthenticationUrl;
        }

        @Override
        public URL getSyncUrl() {
            return mSyncUrl;
        }
    }
}

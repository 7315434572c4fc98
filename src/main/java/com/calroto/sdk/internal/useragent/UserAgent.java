/*
 * Builds a user-agent string from four space-separated name/version tokens: device brand and
 * model, Android SDK level, SDK version, and host app package and version. The string is kept in a
 * static field for later calls. The Android ID is read from secure settings and cached in the same
 * way. Both caches are filled on first use, and later calls ignore their Context.
 */
package com.calroto.sdk.internal.useragent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Collects relevant bits of information into a user-agent string
 */
public final class UserAgent {

    //==============================================================================================
    // Public API
    //==============================================================================================

    public static String getUserAgent(Context context) {
        if (cachedUserAgent != null) return cachedUserAgent;

        // Tokens are "name/version" pairs separated by spaces
        StringBuilder agent = new StringBuilder();
        // Formatting the brand with an empty version gives "Brand/", and the model follows it,
        // giving "Brand/Model".
        agent.append(formatAgentToken(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_")).append(" ");
        agent.append(formatAgentToken("Android", String.valueOf(Build.VERSION.SDK_INT))).append(" ");
        agent.append(formatAgentToken("LayerSDK", getVersion())).append(" ");

        String packageName = "UNKNOWN";
        String packageVersion = null;
        try {
            // If the lookup throws, the token falls back to "UNKNOWN/UNKNOWN", since a null
            // version formats as UNKNOWN.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
            packageVersion = info.versionName;
        } catch (Exception e) {}
        agent.append(formatAgentToken(packageName, packageVersion));

        cachedUserAgent = agent.toString();
        return cachedUserAgent;
    }

    public static String getVersion() {
        return "0.7.19";
    }

    // Note: the Android ID can be null.
    public static String getAndroidId(Context context) {
        if (cachedAndroidId != null) return cachedAndroidId;
        // Only a non-null ID stays cached; a null result is fetched again on the next call.
        cachedAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return cachedAndroidId;
    }

    //==============================================================================================
    // Internal Functionality
    //==============================================================================================

    private static String cachedUserAgent = null;
    private static String cachedAndroidId = null;

    private static String formatAgentToken(String key, String value) {
        String k = key == null ? "UNKNOWN" : key.replaceAll("\\s+", "_");
        // Whitespace turns into underscores, then everything but digits and dots is dropped, so
        // "19" stays "19" while "2.0 rc1" gives "2.01".
        String v = value == null ? "UNKNOWN" : value.replaceAll("\\s+", "_").replaceAll("[^0-9.]", "");
        return k + "/" + v;
    }
}

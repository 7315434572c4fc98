package com.calroto.sdk.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Returns the user agent string for the platform.
 */
public final class UserAgents {

    private static String androidId = null;
    private static String userAgent = null;

    private static String formatAgentPart(String product, String version) {
        if (product == null) {
            product = "UNKNOWN";
        } else {
            product = product.replaceAll("\\s+", "_");
        }

        if (version == null) {
            version = "UNKNOWN";
        } else {
            // Strip unnecessary cruft
            version = version.replaceAll("\\s+", "_");
            // Keeps only digits and dots, so "4.1.2 beta" becomes "4.1.2", and a value with no
            // digits becomes empty.
            version = version.replaceAll("[^0-9.]", "");
        }

        return product + "/" + version;
    }

    /**
     * Returns the user agent string.
     *
     * @param context the Android context.
     * @return The user agent string.
     */
    public static String getUserAgent(final Context context) {

        // Built once and cached for the process, so later calls ignore their context.
        if (userAgent != null) {
            return userAgent;
        }

        final StringBuilder builder = new StringBuilder();
        // Four space-separated parts, e.g. brand "acme" and model "X 10" give "acme/10 Android/19
        // LayerSDK/0.7.6 com.example.app/1.0".
        builder.append(formatAgentPart(Build.BRAND, Build.MODEL));
        builder.append(" ");
        builder.append(formatAgentPart("Android", "" + Build.VERSION.SDK_INT));
        builder.append(" ");
        builder.append(formatAgentPart("LayerSDK", "0.7.6"));
        builder.append(" ");
        String appId = "UNKNOWN";
        String appVersion = "UNKNOWN";
        // Any failure reading package info leaves both app parts as UNKNOWN. A null versionName
        // also becomes UNKNOWN in formatAgentPart.
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            appId = packageInfo.packageName;
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            // In case of exception, the data corresponding to app are set to UNKNOWN
        }
        builder.append(formatAgentPart(appId, appVersion));

        userAgent = builder.toString();
        return userAgent;
    }

    /**
     * Returns the Android ID.
     *
     * @param context the Android Context.
     * @return the Android ID.
     */
    public static String getAndroidId(final Context context) {

        if (androidId != null) {
            return androidId;
        }

        // A null result is not cached, so the lookup is repeated on the next call.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }

}

/*
 * Builds and caches, in static fields, a user-agent string of brand and model, Android SDK level,
 * SDK version and the host app's package name and version, plus the device's Android ID. Each
 * getter computes once and then returns the cached value.
 */
package com.calroto.sdk.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public final class UserAgent {
    private static String userAgent;
    private static String androidId;

    static {
        userAgent = null;
        androidId = null;
    }

    /**
     * Whitespace runs become underscores, and the version keeps only digits and dots, e.g. "1.2
     * beta" gives "1.2_beta" then "1.2"; a null part becomes UNKNOWN.
     */
    private static String formatPart(String product, String version) {
        return (product == null ? "UNKNOWN" : product.replaceAll("\\s+", "_")) + "/"
                + (version == null ? "UNKNOWN" : version.replaceAll("\\s+", "_").replaceAll("[^0-9.]", ""));
    }

    public static String getSdkVersion() {
        return "0.7.10";
    }

    public static String getUserAgent(Context context) {
        if (userAgent != null) return userAgent;

        StringBuilder builder;
        (builder = new StringBuilder()).append(formatPart(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_"));
        builder.append(" ");
        builder.append(formatPart("Android", "" + Build.VERSION.SDK_INT));
        builder.append(" ");
        builder.append(formatPart("LayerSDK", "" + "0.7.10"));
        builder.append(" ");
        String packageName = "UNKNOWN";
        String packageVersion = null;
        // If the lookup fails, the name stays UNKNOWN and the null version is formatted as
        // UNKNOWN.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
            packageVersion = info.versionName;
        } catch (Exception e) {
            // Do nothing
        }
        builder.append(formatPart(packageName, packageVersion));
        userAgent = builder.toString();
        return userAgent;
    }

    public static String getAndroidId(Context context) {
        if (androidId != null) return androidId;
        // A null result is not cached, so the lookup repeats on later calls.
        androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return androidId;
    }
}

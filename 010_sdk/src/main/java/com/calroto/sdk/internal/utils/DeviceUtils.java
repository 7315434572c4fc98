/*
 * Builds and caches device identity strings: a user agent made of four space-separated
 * "product/version" parts (brand and model, Android API level, SDK version, app package) and the
 * Android ID. Both values live in static fields that are filled on first use.
 */
package com.calroto.sdk.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {
    private static String androidId = null;
    private static String userAgent = null;

    /**
     * Null parts become "UNKNOWN" and whitespace runs become underscores. The version also loses
     * every character except digits and dots, so "4.2 beta" becomes "4.2_beta" and then "4.2".
     */
    private static String formatAgentPart(String product, String version) {
        if (product == null) {
            product = "UNKNOWN";
        } else {
            product = product.replaceAll("\\s+", "_");
        }

        if (version == null) {
            version = "UNKNOWN";
        } else {
            version = version.replaceAll("\\s+", "_");
            // Remove all characters except numbers and periods.
            version = version.replaceAll("[^0-9.]", "");
        }
        return product + "/" + version;
    }

    public static String getSdkVersion() {
        return "0.8.4";
    }

    public static String getUserAgent(Context context) {
        if (userAgent != null) return userAgent;

        StringBuilder sb = new StringBuilder();

        // Handset brand and model
        sb.append(formatAgentPart(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_"));
        sb.append(" ");

        // Android SDK level
        sb.append(formatAgentPart("Android", String.valueOf(Build.VERSION.SDK_INT)));
        sb.append(" ");

        // LayerSDK version
        sb.append(formatAgentPart("LayerSDK", getSdkVersion()));
        sb.append(" ");

        // Package name and version
        String app = "UNKNOWN";
        String version = null;
        // A failed lookup leaves the part as "UNKNOWN/UNKNOWN". A package without a version name
        // gives "name/UNKNOWN".
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app = pInfo.packageName;
            version = pInfo.versionName;
        } catch (Exception e) {
            // best-effort
        }
        sb.append(formatAgentPart(app, version));

        // The value is cached for the life of the process, so later calls ignore their context
        // argument.
        userAgent = sb.toString();
        return userAgent;
    }

    public static String getAndroidId(Context context) {
        if (androidId != null) return androidId;
        // A null result is not cached, so the next call queries the settings again.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }
}

package com.calroto.sdk.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {

    private static String cachedUserAgent = null;
    private static String cachedAndroidId = null;

    /**
     * Converts input (e.g. Build.VERSION.RELEASE) to a User-Agent product token.
     *
     * @param product   Product name
     * @param version   Product version
     * @return product token
     */
    private static String formatProductToken(String product, String version) {
        // A null product or version becomes "UNKNOWN" so the token is never "null/null". The
        // version filter below then strips "UNKNOWN" entirely, leaving e.g. "app/".
        String filteredProduct = product == null ? "UNKNOWN" : product;
        filteredProduct = filteredProduct.replaceAll("\\s+", "_"); // No whitespace in product token

        String filteredVersion = version == null ? "UNKNOWN" : version;
        filteredVersion = filteredVersion.replaceAll("\\s+", "_"); // No whitespace in product token
        // Letters are dropped after the whitespace step. A version "4.4 beta" becomes "4.4_beta" and
        // then "4.4".
        filteredVersion = filteredVersion.replaceAll("[^0-9.]", ""); // Only numbers and periods

        return filteredProduct + "/" + filteredVersion;
    }

    /**
     * Returns the SDK version.
     *
     * @return SDK version string
     */
    public static String getSdkVersion() {
        return "0.11.3";
    }

    /**
     * Returns the User-Agent string, built once and cached.
     *
     * @return String containing device details and SDK version for identifying the User-Agent
     */
    public static String getUserAgent(Context context) {
        // Once built, the string is returned for every later call, whatever context is passed.
        if (cachedAndroidId != null) {
            return cachedAndroidId;
        }

        // Four space-separated tokens, e.g. "google/Nexus_5 Android/19 LayerSDK/0.11.3 app.pkg/1.2". The
        // SDK_INT token holds only digits.
        StringBuilder b = new StringBuilder();
        b.append(formatProductToken(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_")).append(" ");
        b.append(formatProductToken("Android", Build.VERSION.SDK_INT + "")).append(" ");
        b.append(formatProductToken("LayerSDK", getSdkVersion())).append(" ");
        String appName = "UNKNOWN";
        String appVersion = "UNKNOWN";
        // A null context or a failed package lookup leaves both values "UNKNOWN"; the error is
        // printed, not thrown.
        try {
            if (context != null) {
                PackageInfo appPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appName = appPackageInfo.packageName;
                appVersion = appPackageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        b.append(formatProductToken(appName, appVersion));

        cachedAndroidId = b.toString();
        return cachedAndroidId;
    }

    public static String getAndroidId(Context context) {
        if (cachedUserAgent != null) {
            return cachedUserAgent;
        }
        // The context must be non-null. A null result is not kept, so the next call queries
        // Settings again.
        cachedUserAgent = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return cachedUserAgent;
    }
}

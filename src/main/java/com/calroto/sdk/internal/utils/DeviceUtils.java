/*
 * Builds a user-agent string from device, OS, SDK and app details, and reads the device's Android
 * ID. Each result is cached in a static field after the first non-null result, so later calls skip
 * the work. The user agent is a space-separated list of product/version tokens, each shaped by
 * formatAgentToken.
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
     * Turns a name and version into a product/version token. Whitespace runs in the name become
     * underscores, and the version keeps only digits and dots, so ("My App", "2.1 beta") gives
     * "My_App/2.1". A null on either side becomes UNKNOWN.
     */
    private static String formatAgentToken(String product, String version) {
        if (product == null) product = "UNKNOWN";
        product = product.replaceAll("\\s+", "_");
        if (version == null) {
            version = "UNKNOWN";
        } else {
            version = version.replaceAll("\\s+", "_").replaceAll("[^0-9.]", "");
        }
        return product + '/' + version;
    }

    public static String getSdkVersion() {
        return "0.8.7";
    }

    public static String getUserAgent(Context context) {
        if (userAgent != null) return userAgent;

        StringBuilder ua = new StringBuilder();
        // The empty version yields a bare "BRAND/" token, so the model is glued on after the
        // slash: brand "brand" and model "Model 7" give "brand/Model_7".
        ua.append(formatAgentToken(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_"));
        ua.append(" ");
        ua.append(formatAgentToken("Android", Build.VERSION.SDK_INT + ""));
        ua.append(" ");
        ua.append(formatAgentToken("LayerSDK", getSdkVersion() + ""));
        ua.append(" ");

        String applicationName = "UNKNOWN";
        String applicationVersion = null;
        // If the package lookup throws, the token stays UNKNOWN/UNKNOWN. A found package with a
        // null versionName gives "name/UNKNOWN".
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationName = pinfo.packageName;
            applicationVersion = pinfo.versionName;
        } catch (Exception e) {
        }
        ua.append(formatAgentToken(applicationName, applicationVersion));

        return userAgent = ua.toString();
    }

    public static String getAndroidId(Context context) {
        if (androidId != null) return androidId;
        // A null result is not kept, so the next call queries the setting again.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }
}

/*
 * Builds and caches a space-separated user-agent string of name/version tokens for the device, the
 * Android SDK level, the SDK and the host app, and caches the device's Android ID.
 */
package com.calroto.sdk.internal.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public final class UserAgent {
    private static String androidId = null;
    private static String userAgent = null;

    public static String getSdkVersion() {
        return "0.7.14";
    }

    private static String formatAgentPart(String product, String version) {
        // Null becomes UNKNOWN; runs of whitespace become underscores, and the version then keeps
        // only digits and dots, so ("My App", "2.1 beta") gives "My_App/2.1".
        return (product == null ? "UNKNOWN" : product.replaceAll("\\s+", "_")) + "/" + (version == null ? "UNKNOWN" : version.replaceAll("\\s+", "_").replaceAll("[^0-9.]", ""));
    }

    public static String getUserAgent(Context context) {
        if (userAgent != null) {
            return userAgent;
        }
        StringBuilder sb = new StringBuilder();
        // Passing "" as the version yields "Brand/", and the model is appended to it, giving
        // "Brand/Model".
        sb.append(formatAgentPart(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_"));
        sb.append(" ");
        sb.append(formatAgentPart("Android", Build.VERSION.SDK_INT + ""));
        sb.append(" ");
        sb.append(formatAgentPart("LayerSDK", getSdkVersion() + ""));
        sb.append(" ");
        String appName = "UNKNOWN";
        String appVersion = null;
        // Any failure leaves appName as UNKNOWN and appVersion as null, which formats as
        // "UNKNOWN/UNKNOWN".
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appName = pkgInfo.packageName;
            appVersion = pkgInfo.versionName;
        } catch (Exception e) {
        }
        sb.append(formatAgentPart(appName, appVersion));
        userAgent = sb.toString();
        return userAgent;
    }

    public static String getAndroidId(Context context) {
        if (androidId != null) {
            return androidId;
        }
        // A null result is not kept, since the null check makes later calls look it up again.
        androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return androidId;
    }
}

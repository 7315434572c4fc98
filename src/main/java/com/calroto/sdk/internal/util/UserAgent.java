/*
 * Builds a space-separated user agent and caches it in a static field, and also caches the
 * device's ANDROID_ID. The user agent holds brand and model, the Android API level, the SDK
 * version, and the host app's package and version. formatProductVersion renders each pair as
 * "product/version", with whitespace replaced by underscores.
 */
package com.calroto.sdk.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public final class UserAgent {
    /**
     * Filled on the first buildUserAgent call and returned as is afterwards; later calls ignore
     * their Context.
     */
    private static String cachedUserAgent = null;
    private static String deviceId = null;

    private static String formatProductVersion(String product, String version) {
        if (product == null) {
            product = "UNKNOWN";
        }
        product = product.replaceAll("\\s+", "_");
        if (version == null) {
            return product + "/" + "UNKNOWN";
        }
        // Only digits and dots survive in the version, so "1.2 beta" becomes "1.2_beta" and then
        // "1.2". An empty version yields "product/".
        return product + "/" + version.replaceAll("\\s+", "_").replaceAll("[^0-9.]", "");
    }

    public static String getSdkVersion() {
        return "0.7.17";
    }

    public static String buildUserAgent(Context context) {
        if (cachedUserAgent != null) {
            return cachedUserAgent;
        }
        StringBuilder ua = new StringBuilder();
        // Passing "" leaves "Brand/" so the model follows the slash; for example, brand "My Brand"
        // and model "M 1" give "My_Brand/M_1".
        ua.append(formatProductVersion(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_")).append(" ");
        ua.append(formatProductVersion("Android", String.valueOf(Build.VERSION.SDK_INT))).append(" ");
        ua.append(formatProductVersion("LayerSDK", "0.7.17")).append(" ");
        String pkg = "UNKNOWN";
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            pkg = packageInfo.packageName;
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        // If the package lookup throws, this token falls back to "UNKNOWN/UNKNOWN"; a null
        // versionName gives "pkg/UNKNOWN".
        ua.append(formatProductVersion(pkg, version));
        cachedUserAgent = ua.toString();
        return cachedUserAgent;
    }

    public static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        // Kept after the first read; a null result is not kept, so later calls query again.
        deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return deviceId;
    }
}

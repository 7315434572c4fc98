/*
 * Builds strings that describe the device: a space-separated user agent of brand/model, platform,
 * SDK and app components, the Android ID, and a per-user database file name made from an MD5 hex
 * digest. The user agent and device ID are cached in static fields after the first non-null
 * result, so later calls ignore their Context argument.
 */
package com.calroto.sdk.internal.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtils {

    /**
     * Process-wide caches where null means not yet computed, so a null ANDROID_ID is looked up
     * again on every call.
     */
    private static String mCachedDeviceId = null;
    private static String mCachedUserAgent = null;

    private static String cleanUserAgentComponent(String product, String version) {
        return cleanUserAgentProduct(product) + "/" + cleanUserAgentVersion(version);
    }

    private static String cleanUserAgentProduct(String in) {
        if (in == null) return "UNKNOWN";
        // Whitespace runs become one underscore, so "Big Tab" becomes "Big_Tab" and the component
        // stays one token between spaces.
        return in.replaceAll("\\s+", "_");
    }

    private static String cleanUserAgentVersion(String in) {
        if (in == null) return "UNKNOWN";
        // After underscoring, every character other than digits and dots is removed: "1.2 beta"
        // gives "1.2_beta", then "1.2".
        return in.replaceAll("\\s+", "_").replaceAll("[^0-9.]", "");
    }

    /**
     * Returns a browser-like user agent header string describing the device, app, and SDK in their
     * current versions.
     */
    public static String getUserAgent(Context context) {
        if (mCachedUserAgent != null) return mCachedUserAgent;
        // <device brand>/<device model> <platform name>/<platform version>
        // <SDK name>/<SDK version> <app package>/<app version>

        // Device: Brand
        // Device: Model
        // Platform: Name
        // Platform: Version
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String platformName = "Android";
        String platformVersion = "" + Build.VERSION.SDK_INT;
        StringBuilder uaBuilder = new StringBuilder();
        // With brand "B", model "M 2", API level 21, package "a.b" and version "3.0", the result
        // is "B/M_2 Android/21 LayerSDK/0.7.3 a.b/3.0".
        uaBuilder.append(cleanUserAgentProduct(brand) + "/" + cleanUserAgentProduct(model)).append(" ");
        uaBuilder.append(cleanUserAgentComponent(platformName, platformVersion)).append(" ");

        // SDK: Name
        // SDK: Version
        // App: Package
        // App: Version
        String sdkName = "LayerSDK";
        String sdkVersion = "0.7.3";

        // If the package lookup throws, both end up "UNKNOWN". A null version becomes
        // "UNKNOWN" in cleanUserAgentVersion.
        String appName = "UNKNOWN";
        String appVersion = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appName = info.packageName;
            appVersion = info.versionName;
        } catch (Exception e) { // ignore exceptions
        }

        uaBuilder.append(cleanUserAgentComponent(sdkName, sdkVersion)).append(" ");
        uaBuilder.append(cleanUserAgentComponent(appName, appVersion));

        mCachedUserAgent = uaBuilder.toString();

        return mCachedUserAgent;
    }

    public static String getDeviceId(Context context) {
        if (mCachedDeviceId != null) return mCachedDeviceId;
        mCachedDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return mCachedDeviceId;
    }

    public static String getUserDbPath(String userId) {
        if (null == userId) {
            return null;
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes here uses the platform default charset.
            md5.update(userId.getBytes());
            byte[] messageDigest = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Each byte is written without a leading zero, so 0x0A gives "a" and 0xFF gives
                // "ff"; the name's length varies, and changing this changes the name for every
                // user.
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            }

            return hexString.toString() + ".db";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}

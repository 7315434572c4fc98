package com.calroto.sdk.internal.h;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Utilities for organizing information about the device.
 */
public final class DeviceInfo {

    /**
     * These process-wide caches are filled on the first successful call. Later calls ignore the
     * Context they are given.
     */
    private static String cachedAndroidId = null;
    private static String cachedUserAgent = null;

    /**
     * Builds "name/version". Example: ("Samsung Galaxy", "4.4 KitKat") gives "Samsung_Galaxy/4.4".
     * Whitespace becomes '_', then everything but digits and '.' is dropped from the version.
     */
    private static String formatComponent(String name, String version) {
        name = (name != null) ? name : "UNKNOWN";

        String formattedComponent = "";
        formattedComponent += name.replaceAll("\\s+", "_") + "/";
        // A version with no digits, including the "UNKNOWN" default passed in by getUserAgent,
        // reduces to an empty string. Only a null version yields "UNKNOWN".
        formattedComponent += (version != null) ? version.replaceAll("\\s+", "_").replaceAll("[^0-9.]", "") : "UNKNOWN";
        return formattedComponent;
    }

    public static String getSdkVersion() {
        return "0.7.13";
    }

    /**
     * Returns a user-agent string for Layer Sync.
     * <p/>
     * It describes the device as well as the software making
     * the request.
     *
     * @param context A context that can be used to retrieve info
     *                about the application.
     * @return User-agent string for Layer Sync.
     */
    public static String getUserAgent(Context context) {
        // Once built, the string never changes for the life of the process.
        if (cachedUserAgent != null) { return cachedUserAgent; }

        StringBuilder sb = new StringBuilder();
        sb.append(formatComponent(Build.BRAND, Build.MODEL)).append(" ");
        sb.append(formatComponent("Android", Build.VERSION.SDK_INT + "")).append(" ");
        // Each of the first three components ends in a space. Joined with the package component,
        // this gives four space-separated tokens.
        sb.append(formatComponent("LayerSDK", getSdkVersion() + "")).append(" ");

        String packageName = "UNKNOWN";
        String versionName = "UNKNOWN";
        try {
            // If the lookup throws, the package part falls back to "UNKNOWN/".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            /* Couldn't look up package manager */
        }
        sb.append(formatComponent(packageName, versionName));

        return cachedUserAgent = sb.toString();
    }

    /**
     * Returns a string representing the Android ID of the current device.
     *
     * @param context An activity or other context that can be used to
     *                access system settings.
     * @return A String representing the Android ID of the current device.
     */
    public static String getAndroidId(Context context) {
        // Previously fetched and cached
        if (cachedAndroidId != null) { return cachedAndroidId; }

        // If the lookup returns null, nothing is cached and the next call queries again.
        cachedAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return cachedAndroidId;
    }
}

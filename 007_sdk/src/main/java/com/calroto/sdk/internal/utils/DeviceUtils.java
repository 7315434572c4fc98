/*
 * Supplies device and SDK identifiers, caching the Android ID and a user-agent string in static
 * fields after the first lookup. getUserAgent builds that string from brand and model, Android API
 * level, SDK version, and the app package name and version, with each token shaped by
 * formatProductVersion.
 */
package com.calroto.sdk.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils
{
  private static String androidId = null;
  private static String userAgent = null;
  
  // Builds a "product/version" token; whitespace becomes '_' and the version keeps only digits and dots.
  private static String formatProductVersion(String product, String version)
  {
    if (product == null) {
      product = "UNKNOWN";
    } else {
      product = product.replaceAll("\\s+", "_");
    }
    if (version == null) {
      version = "UNKNOWN";
    } else {
      version = version.replaceAll("\\s+", "_").replaceAll("[^0-9.]", "");
    }
    return product + "/" + version;
  }
  
  public static String getAndroidId(Context context)
  {
    if (androidId != null) {
      return androidId;
    }
    // A null result is not cached, so the next call queries Settings again.
    androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    return androidId;
  }
  
  public static String getSdkVersion()
  {
    return "0.8.14";
  }
  
  public static String getUserAgent(Context context)
  {
    if (userAgent != null) {
      return userAgent;
    }
    StringBuilder builder = new StringBuilder();
    // The empty version yields a brand token ending in '/', so the model is appended directly;
    // brand Foo and model X 1 give Foo/X_1.
    builder.append(formatProductVersion(Build.BRAND, "")).append(Build.MODEL == null ? "UNKNOWN" : Build.MODEL.replaceAll("\\s+", "_")).append(" ");
    builder.append(formatProductVersion("Android", Build.VERSION.SDK_INT + "")).append(" ");
    builder.append(formatProductVersion("LayerSDK", "0.8.14")).append(" ");
    String appName = "UNKNOWN";
    String appVersion = null;
    try
    {
      PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      appName = appInfo.packageName;
      appVersion = appInfo.versionName;
    }
    catch (Exception e)
    {
      // Package info unavailable; keep the defaults.
    }
    builder.append(formatProductVersion(appName, appVersion));
    userAgent = builder.toString();
    return userAgent;
  }
}

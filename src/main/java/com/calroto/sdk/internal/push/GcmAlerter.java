package com.calroto.sdk.internal.push;

import android.os.Bundle;

/**
 * Google's Cloud Messaging listener interface.
 */

public interface GcmAlerter {
    void onGcmNotificationReceived(Bundle data);

    /**
     * Receives the registration id once this device's push token is registered.
     */
    void onGcmTokenRegistered(String regId);
}

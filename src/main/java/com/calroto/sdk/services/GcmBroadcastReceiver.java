/*
 * Forwards each received intent to GcmIntentService in this package after taking a partial wake
 * lock that expires after 60 seconds. The forwarded intent carries a numeric id that keys a static
 * map of locks, so completeWakefulIntent can find and release the lock once the service is done.
 * Ids start at 1, so 0 means no lock.
 */
package com.calroto.sdk.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives Google Cloud Messaging intents and hands them to {@link GcmIntentService}, keeping the
 * device awake until the service calls {@link #completeWakefulIntent(Intent)}.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String WAKE_LOCK_ID = "com.calroto.sdk.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies the incoming intent, extras included, and retargets it at the service by explicit
        // component.
        Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
        // The lock guards both the id counter and the map, so concurrent receives never share an
        // id.
        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(WAKE_LOCK_ID, id);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calroto:gcm");
            // Not reference counted, so a single release drops the lock. The 60000 ms timeout
            // frees it if completeWakefulIntent is never reached.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60000L);
            wakeLocks.put(id, wakeLock);
        }
        // The service starts only after the lock is held and recorded, so the device stays awake
        // across the handoff.
        context.startService(service);
    }

    /**
     * Releases the wake lock taken for the intent.
     *
     * @return whether the intent held one
     */
    public static boolean completeWakefulIntent(Intent intent) {
        // Intents that did not pass through onReceive lack the extra and read as 0, which is never
        // issued.
        int id = intent.getIntExtra(WAKE_LOCK_ID, 0);
        if (id == 0) return false;
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            // A second call for the same intent finds no entry, because the first call removed it,
            // and returns false.
            if (wakeLock == null) return false;
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}

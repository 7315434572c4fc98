/*
 * Turns system broadcasts into ConnectivityEvent posts on one static EventBus that every receiver
 * instance shares. onReceive maps a connectivity change to CONNECTED or DISCONNECTED, based on
 * isNetworkConnected, and maps boot completion to BOOT_COMPLETED; it ignores other actions. A
 * listener receives only the events posted after it is added through enqueueListener.
 */
package com.calroto.sdk.internal.receivers;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
Network state notification broadcast receiver. This listens for network state changes (connected or disconnected)
and for boot completion, and posts them as events to the registered listeners.
*/
public class LayerReceiver extends BroadcastReceiver {
    public static final class ConnectivityEvent {

        public static final class EventType {
            public static final int CONNECTED = 1;
            public static final int DISCONNECTED = 2;
            public static final int BOOT_COMPLETED = 3;

            private static final int[] allValues = new int[] {
                CONNECTED, DISCONNECTED, BOOT_COMPLETED
            };
            /**
             * Returns a copy so that callers cannot change the shared array.
             */
            public static int[] cloneValues() {
                return allValues.clone();
            }
        }

        /**
         * Holds one of the EventType constants, but the constructor accepts any int.
         */
        private final int type;

        public ConnectivityEvent(int type) {
            this.type = type;
        }

        public final int getType() {
            return type;
        }
    }

    //static queue that delivers connectivity events to the registered listeners.
    private static EventBus eventQueue = new EventBus();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (isNetworkConnected(context)) {
                eventQueue.post(new ConnectivityEvent(ConnectivityEvent.EventType.CONNECTED));
            } else {
                eventQueue.post(new ConnectivityEvent(ConnectivityEvent.EventType.DISCONNECTED));
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            eventQueue.post(new ConnectivityEvent(ConnectivityEvent.EventType.BOOT_COMPLETED));
        }
    }

    /*
    Checks for internet connection
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so CONNECTED can be posted
        // before traffic flows. When there is no active network, the result is false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Being synchronized makes the check and the register step one atomic step, so adding the same
     * listener twice leaves it registered once.
     */
    public static synchronized void enqueueListener(Object eventListener) {
        if (!eventQueue.isRegistered(eventListener)) {
            eventQueue.register(eventListener);
        }
    }
}

/*
 * Retry listener tied to a ConnectionManager that, on each connect retry, only prints the coming
 * delay to standard output.
 */
package com.calroto.sdk.internal.utils;

import com.calroto.common.tasks.RetryingTask;

final class ConnectionManager$2 implements RetryingTask.RetryListener {
    final ConnectionManager this$0;

    ConnectionManager$2(ConnectionManager that) {
        this.this$0 = that;
    }

    @Override
    public final void onRetry(long delay) {
        System.out.println("RETRYING CONNECT: " + delay);
    }
}

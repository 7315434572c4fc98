package com.calroto.sdk.internal.utils.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs a task on the main thread when one of its messages comes due.
 */
public class Oneshot extends Handler {
    private final Runnable task;

    public Oneshot(Runnable task) {
        super(Looper.getMainLooper());
        this.task = task;
    }

    @Override
    public void handleMessage(Message message) {
        task.run();
    }
}

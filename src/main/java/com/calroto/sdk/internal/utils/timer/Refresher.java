/*
 * Runs the task at a fixed interval on a single-thread scheduled executor held by Repeater. Start
 * schedules with the stored interval and stop cancels, while run, overriding Repeater's, delegates
 * to the task.
 */
package com.calroto.sdk.internal.utils.timer;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Runs a task at a fixed interval between start and stop.
 */
public class Refresher extends Repeater {
    private final long intervalMillis;
    private final Runnable task;

    public Refresher(long intervalMillis, Runnable task) {
        super(new ScheduledThreadPoolExecutor(1));
        this.intervalMillis = intervalMillis;
        this.task = task;
    }

    public void start() {
        start(intervalMillis);
    }

    public void stop() {
        cancel();
    }

    @Override
    public void run() {
        task.run();
    }
}

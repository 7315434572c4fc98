/*
 * Extends ThreadPoolExecutor with a pause flag that is checked in the hook running on the worker
 * thread just before each task. pause holds back tasks about to start, and resume wakes the
 * blocked workers. Tasks are still accepted and queued while the pool is paused.
 */
package com.calroto.sdk.internal.syncrecon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that can be paused: while paused, no task that was not already running starts.
 */
public class PausablePoolExecutor extends ThreadPoolExecutor {
    private final Object pauseLock = new Object();
    /**
     * Read and written only while holding pauseLock.
     */
    private boolean paused;

    public PausablePoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public PausablePoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        synchronized (pauseLock) {
            // A loop rather than an if, so a worker woken while paused is still set goes back to
            // waiting.
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // Re-asserts the worker's interrupt status and stops waiting, leaving the
                    // interrupt for the task or the pool to see.
                    t.interrupt();
                    return;
                }
            }
        }
    }

    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            // notifyAll wakes every worker waiting in beforeExecute, not just one.
            pauseLock.notifyAll();
        }
    }
}

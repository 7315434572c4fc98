/*
 * Runs SyncOps on a pool of eight threads with an unbounded queue, and calls each op's before and
 * after sync callbacks on the worker thread that runs it.
 */
package com.calroto.sdk.internal.syncrecon.sync;

import com.calroto.sdk.internal.syncrecon.PausablePoolExecutor;
import com.calroto.sdk.internal.syncrecon.sync.op.SyncOp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncOpQueue extends PausablePoolExecutor {
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;
    private static final long KEEPALIVE_TIME = 500;
    private static final TimeUnit KEEPALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    public SyncOpQueue() {
        super(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEPALIVE_TIME,
                KEEPALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>(),
                new SyncRejectedExecutionHandler());
        // Core threads also time out after 500 ms of idleness, so an idle pool keeps no threads.
        allowCoreThreadTimeOut(true);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Every submitted Runnable must be a SyncOp, or this cast fails.
        SyncOp syncOp = (SyncOp) r;
        syncOp.alertOnBeforeSync();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        SyncOp syncOp = (SyncOp) r;
        // onAfterSync runs on the worker thread before super.afterExecute. SyncOpProcess starts
        // its next stage from this callback.
        syncOp.alertOnAfterSync();
        super.afterExecute(r, t);
    }

    /**
     * With an unbounded queue, a saturated pool never rejects work. Any rejection that does occur
     * throws instead of being dropped silently.
     */
    static class SyncRejectedExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            // By design, this should never happen
            throw new IllegalStateException("Operation rejected; this should never happen.");
        }
    }
}

/*
 * Fixed pool of 8 threads with an unbounded queue that runs sync operations; idle threads, core
 * threads included, end after 500 ms.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.executor.ThreadPoolBase;
import com.calroto.sdk.internal.sync.operation.SyncOperation;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SyncExecutor extends ThreadPoolBase {

  private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.MILLISECONDS;

  public SyncExecutor() {
    super(8, 8, 500L, KEEP_ALIVE_UNIT, new LinkedBlockingQueue<Runnable>(), new RejectedSyncHandler());
    allowCoreThreadTimeOut(true);
  }

  @Override
  protected final void afterExecute(Runnable r, Throwable t) {
    ((SyncOperation) r).notifyCallbackDone();
    super.afterExecute(r, t);
  }

  static final class RejectedSyncHandler implements RejectedExecutionHandler {

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
      throw new IllegalStateException("Operation rejected; this should never happen.");
    }
  }

}

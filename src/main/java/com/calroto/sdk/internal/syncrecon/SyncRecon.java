/*
 * Runs sync-and-reconcile cycles on a background executor. Each cycle turns local database changes
 * into outbound events. When online, it also drives a SyncOpProcess over the shared op queue,
 * waits for COMPLETE, folds retrieved events into local models and commits the transaction.
 * Contract bundles what a cycle needs, Results holds the counters the cycle and its process
 * update, and the callback and alerter hear progress, errors and completion. A lock-guarded
 * running count lets awaitIdle block until no cycle is in flight.
 */
package com.calroto.sdk.internal.syncrecon;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.alerters.SyncAlerter;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.persistence.EventPersistence;
import com.calroto.sdk.internal.syncrecon.recon.InboundRecon;
import com.calroto.sdk.internal.syncrecon.recon.OutboundRecon;
import com.calroto.sdk.internal.syncrecon.sync.SyncOpProcess;
import com.calroto.sdk.internal.syncrecon.sync.SyncOpProcess.ProcessState;
import com.calroto.sdk.internal.syncrecon.sync.SyncOpQueue;
import com.calroto.sdk.internal.syncrecon.sync.op.SyncOpError;
import com.calroto.transport.client.Transport;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SyncRecon {

    //==============================================================================================
    // Inner classes
    //==============================================================================================

    public static class Contract implements OutboundRecon.OutboundReconContract,
            SyncOpProcess.SyncOpProcessContract,
            InboundRecon.InboundReconContract {
        /**
         * Stream and event limits default to Integer.MAX_VALUE when a constructor without them is
         * used, so no limit applies unless the caller passes one.
         */
        private final int mMaxStreams;
        private final int mMaxEventsPerStream;
        private final String mUserId;
        private final Transport mTransport;
        private final EventPersistence mEventPersistence;
        private final ChangeableCache mChangeableCache;
        private final ChangeableTransaction mChangeableTransaction;
        private final SyncAlerter mSyncAlerter;
        private final SyncReconCallback mSyncReconCallback;

        /**
         * Takes an existing transaction, so several contracts may share one commit scope.
         */
        public Contract(String userId, Transport transport, EventPersistence persistence, ChangeableCache cache,
                                 ChangeableTransaction transaction, SyncAlerter syncAlerter, SyncReconCallback callback) {
            this(Integer.MAX_VALUE, Integer.MAX_VALUE, userId, transport, persistence, cache, transaction, syncAlerter, callback);
        }

        /**
         * Takes its transaction from cache.newTransaction() at construction time; the cycle that
         * uses this contract commits that transaction after inbound reconciliation.
         */
        public Contract(String userId, Transport transport, EventPersistence persistence, ChangeableCache cache,
                                 SyncAlerter syncAlerter, SyncReconCallback callback) {
            this(Integer.MAX_VALUE, Integer.MAX_VALUE, userId, transport, persistence, cache, cache.newTransaction(), syncAlerter, callback);
        }

        /**
         * Limits events per stream only; the stream count stays at Integer.MAX_VALUE.
         */
        public Contract(int maxEventsPerStream, String userId, Transport transport, EventPersistence persistence, ChangeableCache cache,
                                 ChangeableTransaction transaction, SyncAlerter syncAlerter, SyncReconCallback callback) {
            this(Integer.MAX_VALUE, maxEventsPerStream, userId, transport, persistence, cache, transaction, syncAlerter, callback);
        }

        public Contract(int maxStreams, int maxEventsPerStream, String userId, Transport transport,
                                 EventPersistence persistence, ChangeableCache cache,
                                 ChangeableTransaction transaction, SyncAlerter syncAlerter, SyncReconCallback callback) {
            mMaxStreams = maxStreams;
            mMaxEventsPerStream = maxEventsPerStream;
            mUserId = userId;
            mTransport = transport;
            mEventPersistence = persistence;
            mChangeableCache = cache;
            mChangeableTransaction = transaction;
            mSyncAlerter = syncAlerter;
            mSyncReconCallback = callback;
        }

        @Override
        public int getMaxStreams() { return mMaxStreams; }

        @Override
        public int getMaxEventsPerStream() { return mMaxEventsPerStream; }

        @Override
        public String getUserId() { return mUserId; }

        @Override
        public Transport getTransport() { return mTransport; }

        @Override
        public EventPersistence getEventPersistence() { return mEventPersistence; }

        @Override
        public ChangeableCache getChangeableCache() { return mChangeableCache; }

        @Override
        public ChangeableTransaction getChangeableTransaction() { return mChangeableTransaction; }

        /**
         * Both the alerter and the callback may be null; every alert helper checks before calling.
         */
        public SyncAlerter getSyncAlerter() { return mSyncAlerter; }

        public SyncReconCallback getSyncReconCallback() { return mSyncReconCallback; }
    }


    /**
     * Counters are AtomicLong because the cycle and the SyncOpProcess it hands this object to both
     * add to them. The counts only grow through addAndGet, so a Results reused across sync() calls
     * accumulates totals across cycles.
     */
    public static class Results implements SyncOpProcess.SyncOpProcessResult {

        private AtomicLong mSkippedStreams = new AtomicLong(0L);
        private AtomicLong mSkippedEvents = new AtomicLong(0L);
        private AtomicLong mCreatedCount = new AtomicLong(0L);
        private AtomicLong mUpdatedCount = new AtomicLong(0L);
        private AtomicLong mDeletedCount = new AtomicLong(0L);

        /**
         * @return local changes turned into events to send
         */
        public AtomicLong getCreatedCount() { return mCreatedCount; }

        /**
         * @return events from the service reconciled into conversations and messages
         */
        public AtomicLong getUpdatedCount() { return mUpdatedCount; }

        /**
         * @return streams deleted at the service
         */
        @Override
        public AtomicLong getDeletedCount() { return mDeletedCount; }

        @Override
        public AtomicLong getSkippedStreams() { return mSkippedStreams; }

        @Override
        public AtomicLong getSkippedEvents() { return mSkippedEvents; }
    }


    /**
     * The boolean returned from onSyncReconProgress is ignored by alertProgress.
     */
    public interface SyncReconCallback {
        boolean onSyncReconProgress(ProcessState state);
        void onSyncReconComplete();
        void onSyncReconError(Error error);
    }


    /**
     * mIsOnline comes from the doSync argument. When false, the cycle only converts local changes
     * into events.
     */
    private class SyncReconRunnable implements Runnable {
        private final Contract mParams;
        private final Results mResult;
        private final boolean mIsOnline;
        private final boolean mIsReceipts;

        private SyncReconRunnable(Contract params, Results result, boolean doSync, boolean doReceipts) {
            mParams = params;
            mResult = result;
            mIsOnline = doSync;
            mIsReceipts = doReceipts;
        }

        private void alertComplete() {
            if (mParams.getSyncReconCallback() != null) {
                mParams.getSyncReconCallback().onSyncReconComplete();
            }
            if (mParams.getSyncAlerter() != null) {
                mParams.getSyncAlerter().alertAfterSync(mResult);
            }
        }

        /**
         * The callback gets the raw SyncOpError, while the alerter gets it wrapped in a single
         * TRANSPORT_ERROR LayerException carrying the same message and the error as cause.
         */
        private void alertError(SyncOpError error) {
            if (mParams.getSyncReconCallback() != null) {
                mParams.getSyncReconCallback().onSyncReconError(error);
            }
            if (mParams.getSyncAlerter() != null) {
                mParams.getSyncAlerter().alertSyncErrors(Collections.singletonList(
                        new LayerException(LayerException.Type.TRANSPORT_ERROR, error.getMessage(), error)));
            }
        }

        private void alertProgress(ProcessState state) {
            if (mParams.getSyncReconCallback() != null) {
                mParams.getSyncReconCallback().onSyncReconProgress(state);
            }
        }

        /**
         * The count goes up before and down after the cycle in a finally block, so awaitIdle is
         * woken even when runCycle throws.
         */
        @Override
        public void run() {
            synchronized (mIdleLock) {
                mRunning++;
            }
            try {
                runCycle();
            } finally {
                synchronized (mIdleLock) {
                    mRunning--;
                    mIdleLock.notifyAll();
                }
            }
        }

        /**
         * A fresh latch per cycle is released only by a COMPLETE update from the process listener;
         * error reports do not release it.
         */
        private void runCycle() {
            CountDownLatch runCompleteLatch = new CountDownLatch(1);

            if (mParams.getSyncAlerter() != null) {
                mParams.getSyncAlerter().alertBeforeSync();
            }

            // Convert inserts/updates/deletes from the local db into events
            mResult.getCreatedCount().addAndGet(OutboundRecon.syncableChangesToEvents(mParams));

            // Bomb out if network is down
            if (!mIsOnline) {
                // Completion is reported here without running sync ops, inbound reconciliation or
                // a commit of the transaction.
                alertComplete();
                return;
            }

            // Run sync ops, consuming any incoming events
            SyncOpProcess.SyncOpProcessListener listener = new SyncOpProcess.SyncOpProcessListener() {
                @Override
                public boolean onSyncOpProcessUpdate(ProcessState state, Object... payload) {
                    switch (state) {
                        case COMPLETE:
                            // We're done with this sync cycle
                            runCompleteLatch.countDown();
                            break;
                    }
                    // Progress is forwarded for every state, including COMPLETE, after the latch
                    // is released.
                    alertProgress(state);
                    return true;
                }

                @Override
                public void onSyncOpProcessError(ProcessState state, SyncOpError error) {
                    if (error.getCause() != null) {
                        error.getCause().printStackTrace();
                    }
                    alertError(error);
                }
            };
            // mSyncOpQueue belongs to this SyncRecon, so ops queued by one cycle are visible to
            // later cycles.
            SyncOpProcess syncOpProcess = new SyncOpProcess(mParams, mResult, mSyncOpQueue, listener);
            syncOpProcess.execute();
            try {
                // Inbound reconciliation must wait for COMPLETE so it sees all events the process
                // retrieved.
                runCompleteLatch.await();

                // Convert any unprocessed incoming events we've retrieved into Model objects
                // in our local db
                mResult.getUpdatedCount().addAndGet(InboundRecon.unprocessedEventsToModels(mParams, mIsReceipts));

                // Commit
                mParams.getChangeableTransaction().commit();
                alertComplete();

            } catch (InterruptedException e) {
                // On interrupt, neither the commit nor the completion alert happens.
                e.printStackTrace();
            }
        }
    }


    //==============================================================================================
    // Instance variables
    //==============================================================================================

    private SyncOpQueue mSyncOpQueue = new SyncOpQueue();
    /**
     * Replaced by resume() once terminating or terminated, so callers must not hold on to an old
     * reference.
     */
    private PausablePoolExecutor mReconExecutor;

    /**
     * Guards mRunning and serves as the monitor that awaitIdle waits on.
     */
    private final Object mIdleLock = new Object();
    private int mRunning;


    //==============================================================================================
    // Constructors
    //==============================================================================================

    public SyncRecon() {
        // Built with a fresh SyncOpQueue, so queued ops start empty for each SyncRecon.
        mReconExecutor = generateReconExecutor();
    }


    //==============================================================================================
    // Methods
    //==============================================================================================

    public void pause() {
        // Queued cycles are held rather than dropped; resume releases them.
        mReconExecutor.pause();
    }

    public void resume() {
        // A shut-down executor cannot run tasks again, so resume after shutdown builds a new one
        // with an empty task queue.
        if (mReconExecutor.isTerminating() || mReconExecutor.isTerminated()) {
            mReconExecutor = generateReconExecutor();
        }
        mReconExecutor.resume();
    }

    /**
     * Waits until no sync cycle is running; after {@link #pause()}, none starts meanwhile.
     */
    public void awaitIdle() throws InterruptedException {
        synchronized (mIdleLock) {
            while (mRunning > 0) {
                mIdleLock.wait();
            }
        }
    }

    public void shutdown() throws InterruptedException {
        // Pausing first keeps queued cycles from starting. shutdownNow then interrupts a running
        // cycle waiting on its latch. The boolean from awaitTermination is ignored, so this may
        // return after 10 seconds with a cycle still running.
        mReconExecutor.pause();
        mReconExecutor.shutdownNow();
        mReconExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }

    private PausablePoolExecutor generateReconExecutor() {
        return new PausablePoolExecutor(0, 1, 5 * 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Each call gets its own Results, so counts from separate executions never mix.
     */
    public void execute(Contract params) {
        mReconExecutor.execute(new SyncReconRunnable(params, new Results(), true, true));
    }

    public void execute(Contract params, boolean doSync, boolean doReceipts) {
        mReconExecutor.execute(new SyncReconRunnable(params, new Results(), doSync, doReceipts));
    }

    /**
     * Unlike execute, the caller supplies Results and can read the counters after completion is
     * reported.
     */
    public void sync(Contract params, Results result, boolean doSync, boolean doReceipts) {
        mReconExecutor.execute(new SyncReconRunnable(params, result, doSync, doReceipts));
    }
}

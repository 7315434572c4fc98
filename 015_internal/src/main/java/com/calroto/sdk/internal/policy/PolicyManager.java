/*
 * Keeps the local set of block policies behind one fair lock and in step with the server.
 * addPolicy and removePolicy change the set, notify listeners, and queue a Runnable that records
 * the change as pending in sync persistence and then calls startSync. startSync runs a
 * PolicySyncMaster on the same executor, and its fetched list comes back through updateFromRemote,
 * which diffs it against the local set and then replaces that set.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.async.executor.TaskExecutor;
import com.calroto.sdk.internal.LayerSession;
import com.calroto.sdk.internal.utils.Logging;
import com.calroto.sdk.policy.Policy;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class PolicyManager {

    private final LinkedHashSet<Policy> policies;
    private final LayerSession session;
    /**
     * Fair, so waiting threads acquire it in arrival order; it is reentrant, so a listener that
     * calls back into the manager on the notifying thread does not deadlock.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final List<PolicyManagerChangeListener> listeners = new LinkedList<PolicyManagerChangeListener>();
    /**
     * Shared by the Runnables queued in addPolicy and removePolicy and by every PolicySyncMaster
     * that startSync creates.
     */
    private final TaskExecutor executor = new TaskExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue());

    public PolicyManager(LayerSession arg) {
        try {
            Logging.traceEnter();
            lock.lock();
            this.policies = new LinkedHashSet<Policy>();

            this.session = arg;

            // startSync runs with the lock held, so a fetched list that reaches updateFromRemote
            // on another thread waits until construction ends; policies must be assigned before
            // this call.
            startSync();
        } finally {
            lock.unlock();
            Logging.traceExit();
        }
    }

    // PUBLIC

    public final void addChangeListener(PolicyManagerChangeListener arg) { lock.lock(); try { listeners.add(arg); } finally { lock.unlock(); } }

    public final LinkedHashSet<Policy> getPolicies() { lock.lock(); try { return new LinkedHashSet(policies); } finally { lock.unlock(); } }

    public final Boolean addPolicy(final Policy policy) {
        Logging.traceEnter();

        try {
            lock.lock();

            // Duplicates and non-BLOCK policies return false with no state change, no listener
            // call and no sync.
            if (policies.contains(policy)) {
                return false;
            }

            if (policy.getPolicyType() != Policy.PolicyType.BLOCK) {
                return false;
            }

            final List<Policy> oldList = new LinkedList(policies);

            //
            // Update local state
            //

            policies.add(policy);
            final List<Policy> newList = new LinkedList(policies);

            // The pending-block write happens later on the executor, so listeners hear of the
            // change before it is persisted; startSync follows the write so the new master sees
            // the entry.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    session.getSyncPersistence().addPendingBlock(policy.getSentByUserID(), Boolean.valueOf(false));
                    startSync();
                }
            });

            //
            // Notify listeners
            //
            for (PolicyManagerChangeListener listener : listeners) {
                // Listeners run synchronously on the calling thread with the lock held, so a slow
                // listener delays every other locked call.
                listener.onPoliciesChanged(oldList, newList);
            }
        } finally {
            lock.unlock();
        }
        Logging.traceExit();

        return true;
    }

    public final Boolean removePolicy(final Policy policy) {
        Logging.traceEnter();

        try {
            lock.lock();

            // Mirror of addPolicy: only a present BLOCK policy is removed, and its unblock is
            // recorded as pending before another sync starts.
            if (!policies.contains(policy)) {
                return false;
            }

            if (policy.getPolicyType() != Policy.PolicyType.BLOCK) {
                return false;
            }

            final List<Policy> oldList = new LinkedList(policies);

            //
            // Update local state
            //
            policies.remove(policy);
            final List<Policy> newList = new LinkedList(policies);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    session.getSyncPersistence().addPendingUnblock(policy.getSentByUserID(), Boolean.valueOf(false));
                    startSync();
                }
            });

            //
            // Notify listeners
            //
            for (PolicyManagerChangeListener listener : listeners) {
                listener.onPoliciesChanged(oldList, newList);
            }
        } finally {
            lock.unlock();
        }
        Logging.traceExit();

        return true;
    }

    public final void flushQueue() { executor.cancelPending(); }

    public final void stop() {
        executor.cancelPending();
        executor.shutdown();
        executor.purge();
    }

    /**
     * Collects the user IDs in iteration order, skipping null policies and null IDs; two policies
     * naming the same user yield one entry.
     */
    public static Set<String> toUserIds(LinkedHashSet<Policy> policySet) {
        LinkedHashSet<String> toReturn = new LinkedHashSet<String>();
        for (Policy policy : policySet) {
            if ((policy != null) && (policy.getSentByUserID() != null)) {
                toReturn.add(policy.getSentByUserID());
            }
        }
        return toReturn;
    }

    // PROTECTED + PRIVATE

    final void updateFromRemote(List<Policy> policyList) {
        // A null list, which is what a failed fetch produces, leaves the local set unchanged and
        // notifies no one.
        if (policyList == null) {
            return;
        }

        LinkedHashSet<Policy> remotePolicySet = new LinkedHashSet(policyList);
        try {
            lock.lock();
            if ((policyList.isEmpty()) && (policies.isEmpty())) {
                return;
            } else if (remotePolicySet.equals(policies)) {
                // Updating would have no effect; nothing to do here
                return;
            }

            LinkedHashSet<Policy> toBlockSet = new LinkedHashSet(remotePolicySet);
            LinkedHashSet<Policy> toUnblockSet = new LinkedHashSet(policies);

            // Set differences: with local {A, B} and remote {B, C}, toBlockSet ends as {C} and
            // toUnblockSet as {A}.
            toBlockSet.removeAll(policies);
            toUnblockSet.removeAll(remotePolicySet);

            for (Policy policy : toBlockSet) {
                if ((policy != null) && (policy.getSentByUserID() != null)) {
                    Logging.log("Persisting block for: " + policy.getSentByUserID());
                    // Unlike addPolicy, these pending entries are written synchronously under the
                    // lock and passed true; no startSync follows, so they are posted on a later
                    // sync.
                    session.getSyncPersistence().addPendingBlock(policy.getSentByUserID(), Boolean.valueOf(true));
                }
            }
            for (Policy policy : toUnblockSet) {
                if ((policy != null) && (policy.getSentByUserID() != null)) {
                    Logging.log("Persisting unblock for: " + policy.getSentByUserID());
                    session.getSyncPersistence().addPendingUnblock(policy.getSentByUserID(), Boolean.valueOf(true));
                }
            }

            final List<Policy> oldList = new LinkedList(policies);
            final List<Policy> newList = new LinkedList(remotePolicySet);

           policies.clear();
            policies.addAll(remotePolicySet);

            // Notify listeners
            for (PolicyManagerChangeListener listener : listeners) {
                listener.onPoliciesChanged(oldList, newList);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each call builds a fresh PolicySyncMaster that reads whatever pending entries exist at that
     * moment; calls are not coalesced.
     */
    public final  void startSync() {
        PolicySyncMaster policySyncMaster = new PolicySyncMaster(executor, session.getTransport(), session.getSyncPersistence(), this);
        policySyncMaster.start();
    }

    // EVENTS

    public interface PolicyManagerChangeListener {

        void onPoliciesChanged(List<Policy> originalPolicies, List<Policy> newPolicies);
    }
}

/*
 * Turns the pending blocks and unblocks held in sync persistence into PostPolicyTasks, adds one
 * GetPoliciesTask after them, and starts the ready ones on the shared executor. When the fetch
 * finishes, its result is handed to PolicyManager.updateFromRemote, closing the loop that
 * PolicyManager.startSync opens.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.async.TaskMaster;
import com.calroto.async.executor.TaskExecutor;
import com.calroto.async.task.Task;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.policy.Policy;
import com.calroto.transport.client.TransportClient;

import java.util.LinkedList;
import java.util.List;

/*
 * PolicyManager may enqueue several Policies for syncing with the server.  The syncing effort is handled by this class
 */

public class PolicySyncMaster extends TaskMaster {

    private final TaskExecutor executor;
    private final TransportClient transport;
    private final SyncPersistence persistence;
    private final PolicyManager policyManager;

    public PolicySyncMaster(TaskExecutor executor, TransportClient transport, SyncPersistence persistence, PolicyManager policyManager) {
        super(executor);
        this.executor = executor;
        this.transport = transport;
        this.persistence = persistence;
        this.policyManager = policyManager;
    }

    @Override
    public final boolean start() {
        // Both lists must be non-null, since isEmpty is called on them directly.
        List<String> blockedUsers = this.persistence.getPendingBlocks();
        List<String> unblockedUsers = this.persistence.getPendingUnblocks();

        //
        // Queue up blocks
        //
        if (!blockedUsers.isEmpty()) {
            for (String toBlock : blockedUsers) {
                // The argument order is fixed by PostPolicyTask: index 0 is the user ID, index 1
                // is true to block or false to unblock.
                List<Object> args = new LinkedList<Object>();
                args.add(toBlock);
                args.add(new Boolean(true));
                PostPolicyTask policyTask = new PostPolicyTask(this.transport, this.persistence, args);
                addTasks(new Task[]{policyTask.prepare()});
            }
        }

        //
        // Queue up unblocks
        //
        if (!unblockedUsers.isEmpty()) {
            for (String toUnblock : unblockedUsers) {
                List<Object> args = new LinkedList<Object>();
                args.add(toUnblock);
                args.add(new Boolean(false));
                PostPolicyTask policyTask = new PostPolicyTask(this.transport, this.persistence, args);
                addTasks(new Task[]{policyTask.prepare()});
            }
        }

        //
        // Queue up new policy lists fetches from server
        //
        GetPoliciesTask getPoliciesTask = new GetPoliciesTask(this.transport, this.persistence, null);
        addTasks(new Task[]{getPoliciesTask.prepare()});

        //
        // Run queue
        //
        if (getTasks().isEmpty()) {
            setState(3);

            return false;
        } else {
            // Only tasks in state 1 start now; onTaskStateChanged starts any that move to state 1
            // later.
            for (Task task : getTasks()) {
                if (task.getState() == 1) {
                    executeTask(task);
                }
            }

            return true;
        }
    }

    @Override
    protected final void onTaskStateChanged(Task task, int newState) {
        if (newState == 1) {
            executeTask(task);
        } else if ((task instanceof GetPoliciesTask) && (newState == 3)) {
            // The result goes straight to updateFromRemote, where a null list is ignored.
            List<Policy> remotePolicyList = (List<Policy>) ((GetPoliciesTask) task).getResult();
            this.policyManager.updateFromRemote(remotePolicyList);
        }
    }
}

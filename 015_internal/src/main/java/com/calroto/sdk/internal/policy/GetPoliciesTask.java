/*
 * Fetches the server's blocked-user map through the transport and turns each user ID into a BLOCK
 * policy, producing the list that PolicySyncMaster passes to PolicyManager.updateFromRemote.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.async.task.ArgumentTask;
import com.calroto.async.task.TaskFailure;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.utils.Logging;
import com.calroto.sdk.policy.Policy;
import com.calroto.transport.client.TransportClient;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Gets the current list of policies from the server
 */

public class GetPoliciesTask extends ArgumentTask<Void, List<Policy>> {

    private final TransportClient transport;
    private final SyncPersistence persistence;

    public GetPoliciesTask(TransportClient transport,
                           SyncPersistence persistence,
                           Void stuff
    ) {
        super(null);
        this.transport = transport;
        this.persistence = persistence;
    }

    private List<Policy> fetchBlockedPolicies(Void arg) throws Exception {
        if (transport == null) {
            // With no transport there is nothing to fetch, and a null result leaves the local
            // policies untouched.
            return null;
        }
        // Only the map's keys are used; the Date values are dropped.
        LinkedList toReturn = new LinkedList<Policy>();

        try {
            Map<String, Date> blockedUsers;
            if ((blockedUsers = transport.getBlockedUsers()) != null) {
                for (String userId: blockedUsers.keySet()) {
                    Logging.log("Server says to block: " + userId);
                    toReturn.add(new PolicyImpl(Policy.PolicyType.BLOCK, userId));
                }
            }
            return toReturn;
        } catch (Exception e) {
            // On failure the task reports it and returns null rather than an empty list, which
            // matters downstream: updateFromRemote ignores a null list, while an empty list would
            // remove every local policy.
            reportFailure(new TaskFailure(this, arg, e.getMessage(), e));
            return null;
        }
    }

    @Override
    protected final List<Policy> doWork(Void arg) throws Exception {
        return fetchBlockedPolicies(arg);
    }
}

/*
 * Posts one block or unblock for a single user to the server and, once the server has taken it,
 * removes the matching pending entry from sync persistence; PolicySyncMaster creates one per
 * pending entry.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.async.task.ArgumentTask;
import com.calroto.async.task.TaskFailure;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.utils.Logging;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.List;

/*
 * Sends a request to the server to add or remove a policy.
 */
public class PostPolicyTask extends ArgumentTask<List<Object>, Void> {

    private final TransportClient transport;
    private final SyncPersistence persistence;

    public PostPolicyTask(TransportClient transport, SyncPersistence persistence, List<Object> args) {
        super(args);
        this.transport = transport;
        this.persistence = persistence;
    }

    private Void postPolicy(List<Object> arg) throws Exception {
        // Malformed arguments throw instead of reporting a failure, and a wrongly typed element
        // throws ClassCastException from the casts below.
        if ((arg == null) || (arg.size() != 2)) {
            throw new IllegalArgumentException("Expected 2 arguments but got " + arg);
        }
        String userId = (String) arg.get(0);
        Boolean block = (Boolean) arg.get(1);
        if ((userId == null) ||(block == null)) {
            throw new IllegalArgumentException("Expected valid policy but got " + userId);
        }

        try {
            if (block) {
                Logging.log("Telling the server to block: " + userId);
                transport.blockUser(userId);
            } else {
                Logging.log("Telling the server to unblock: " + userId);
                transport.unblockUser(userId);
            }
        } catch (TransportException e) {

            // For these reasons the failure is reported and the pending entry is kept, so the next
            // PolicySyncMaster, which rereads persistence, posts it again.
            switch (e.getReason()) {
                case RETRYABLE_RECERTIFIABLE:
                case RETRYABLE_CHALLENGE:
                case RETRYABLE_UNKNOWN:
                    reportFailure(new TaskFailure(this, userId, e.getMessage(), e));
                    return null;

                case UNRECOVERABLE:
                    reportFailure(new TaskFailure(this, userId, e.getMessage(), e));
                    return null;

                // Any other reason falls through to the removal below, which clears the pending
                // entry as if the call had succeeded.
                default:
                    break;
            }
        }

        // Other exceptions from the transport propagate out of doWork before this point, leaving
        // the entry pending.
        try {
            if (block) {
                this.persistence.removePendingBlock(userId);
            } else {
                this.persistence.removePendingUnblock(userId);
            }
        } catch (LayerException e) {
            reportFailure(new TaskFailure(this, userId, e.getMessage(), e));
            return null;
        }

        return null;
    }

    @Override
    protected final Void doWork(List<Object> arg) throws Exception {
        return postPolicy(arg);
    }
}

/*
 * Posts a locally stored event to its stream through the transport. It then copies server-set
 * fields (sequence, creator, timestamp, client id and member id) from the reply onto the local
 * event and saves it. On failure it records a task error and returns null. Only the ERROR and
 * SERVER_ERROR statuses also cancel the event's pending sync, and every other failure leaves the
 * sync state unchanged.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.SyncEvent;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.client.TransportStatus;
import com.calroto.transport.thrift.sync.ErrorCode;

import java.util.Arrays;

public class PostEventTask extends Task<SyncEvent, SyncEvent> {
    private final Transport mTransport;
    private final SyncMaster.Persistence mDaPersistence;

    public PostEventTask(Transport transport, SyncMaster.Persistence daPersistence, SyncEvent dbEventToPost) {
        super(dbEventToPost);
        mTransport = transport;
        mDaPersistence = daPersistence;
    }

    @Override
    protected final SyncEvent execute(SyncEvent dbEventToPost) throws Exception {
        // Save Remote Event
        SyncEvent postedEvent = null;
        try {
            // Post event to network
            postedEvent = mTransport.postEvent(dbEventToPost.getStreamId(), dbEventToPost);
        } catch (TransportException e) {
            // catch error codes
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode != null) {
                switch (errorCode) {
                    case DELIVERED:
                        addError(new TaskError<>(this, dbEventToPost, e.getMessage(), e));
                        return null;
                }
            }
            // catch status codes
            TransportStatus statusCode = e.getStatus();
            if (statusCode!= null) {
                // INVALID_TOKEN and INVALID_PARAMETER return without cancelling sync. Any unlisted
                // status falls through to the generic error below.
                switch (statusCode.getCode()) {

                    case INVALID_TOKEN:
                    case INVALID_PARAMETER:
                        addError(new TaskError<>(this, dbEventToPost, e.getMessage(), e));
                        return null;

                    case ERROR:
                    case SERVER_ERROR:
                        // cancel pending sync of this event
                        mDaPersistence.cancelEventSync(dbEventToPost.getDatabaseId());
                        addError(new TaskError<>(this, dbEventToPost, e.getMessage(), e));
                        return null;

                }
            }
            // Reached when both the error code and the status are null, or when neither matches a
            // case above.
            addError(new TaskError<>(this, dbEventToPost, e.getMessage(), e));
            return null;
        }

        // Update local Event
        if (postedEvent.isSetSeq()) {
            dbEventToPost.setSeq(postedEvent.seq);
        }
        if (postedEvent.isSetCreatorId()) {
            dbEventToPost.creatorId = postedEvent.creatorId;
        }
        if (postedEvent.isSetTimestamp()) {
            dbEventToPost.setTimestamp(postedEvent.timestamp);
        }
        if (postedEvent.isSetClientId()) {
            dbEventToPost.setClientId(postedEvent.getClientId());
        }
        if (postedEvent.isSetMemberId()) {
            dbEventToPost.setMemberId(postedEvent.memberId);
        }
        // DAO save to db
        mDaPersistence.saveEvents(Arrays.asList(dbEventToPost));
        return dbEventToPost;
    }
}

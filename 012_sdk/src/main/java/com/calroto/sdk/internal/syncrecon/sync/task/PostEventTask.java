/*
 * Posts one locally stored sync event to its stream through the transport and writes the server's
 * reply back into local storage. On success, the fields the server sent are copied onto the local
 * event, which is saved through persistence and returned as the task result. A TransportException
 * is never rethrown: it becomes a reported TaskFailure and the task returns null. For two of the
 * mapped status cases the event is also marked posted first. Status codes are routed through
 * PostEventTaskStatusMap, which turns each code into a small case number.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.execution.task.Task;
import com.calroto.execution.task.TaskFailure;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.StatusCode;
import com.calroto.transport.client.SyncEvent;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.thrift.sync.ErrorCode;

import java.util.Arrays;

public class PostEventTask extends Task {

    private final Transport transport;
    private final SyncMaster.Persistence persistence;

    public PostEventTask(Transport transport, SyncMaster.Persistence persistence, SyncEvent dbEvent) {
        // The event handed to the constructor goes to the Task superclass; runTask later casts its
        // argument back to SyncEvent.
        super(dbEvent);
        this.transport = transport;
        this.persistence = persistence;
    }

    private SyncEvent postEvent(SyncEvent dbEventToPost) throws Exception {
        SyncEvent postedEventShell;
        try {
            // The stream id comes from the event itself; PostEventsTaskMaster creates tasks only
            // for events whose stream id is not null.
            postedEventShell = transport.postEvent(dbEventToPost.getStreamId(), dbEventToPost);
        } catch (TransportException e) {
            ErrorCode errorCode;
            // The error code is checked before the status code, so a REQUEST_TIMEOUT is reported
            // here even when a status code is also set.
            if ((errorCode = e.getErrorCode()) != null) {
                switch (errorCode) {
                    case REQUEST_TIMEOUT:
                        reportError(new TaskFailure(this, dbEventToPost, e.getMessage(), e));
                        return null;
                }
            }
            StatusCode statusCode;
            if ((statusCode = e.getStatusCode()) != null) {
                // The lookup uses getCode() - 1. For example, code 4 reads cases[3], which is 3,
                // so the event is marked posted before the failure is reported. Code 1 reads
                // cases[0], which is 0, and drops to the generic failure below.
                switch (PostEventTaskStatusMap.cases[statusCode.getCode() - 1]) {
                    case 1:
                    case 2:
                        reportError(new TaskFailure(this, dbEventToPost, e.getMessage(), e));
                        return null;
                    case 3:
                    case 4:
                        // Marking comes before reportError, so in these two cases the event is
                        // recorded as posted even though the task reports a failure.
                        persistence.markEventPosted(dbEventToPost.getId());
                        reportError(new TaskFailure(this, dbEventToPost, e.getMessage(), e));
                        return null;
                }
            }
            // Any other failure
            reportError(new TaskFailure(this, dbEventToPost, e.getMessage(), e));
            return null;
        }

        // Copy the values returned by the server onto the local event
        if (postedEventShell.hasSeq()) {
            dbEventToPost.setSeq(postedEventShell.seq);
        }
        if (postedEventShell.hasClientId()) {
            dbEventToPost.clientId = postedEventShell.clientId;
        }

        if (postedEventShell.hasTimestamp()) {
            dbEventToPost.setTimestamp(postedEventShell.timestamp);
        }

        if (postedEventShell.hasMetadata()) {
            dbEventToPost.setMetadata(postedEventShell.getMetadata());
        }

        if (postedEventShell.hasPosition()) {
            dbEventToPost.setPosition(postedEventShell.position);
        }

        // Save the posted event
        persistence.saveEvents(Arrays.asList(new SyncEvent[]{dbEventToPost}));

        return dbEventToPost;
    }

    @Override
    protected final Object runTask(Object dbEventToPost) throws Exception {
        return postEvent((SyncEvent) dbEventToPost);
    }
}

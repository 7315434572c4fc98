/*
 * Deletes a stream remotely using the stream's own deletion mode, and only after that succeeds
 * removes it locally with the current time as the deletion date. On a transport failure it records
 * a task error, returns null and leaves the local stream untouched.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.SyncStream;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.Date;

public class DeleteStreamTask extends Task<SyncStream, SyncStream> {
    private final Transport mTransport;
    private final SyncMaster.Persistence mDaPersistence;

    public DeleteStreamTask(Transport transport, SyncMaster.Persistence daPersistence, SyncStream stream) {
        super(stream);
        mTransport = transport;
        mDaPersistence = daPersistence;
    }

    @Override
    protected final SyncStream execute(SyncStream dbStreamToDelete) throws Exception {
        // Tell Transport Layer
        try {
            mTransport.deleteStream(dbStreamToDelete.getStreamId(), dbStreamToDelete.deletionMode);
        } catch (TransportException e) {
            addError(new TaskError<>(this, dbStreamToDelete, e.getMessage(), e));
            return null;
        }
        // Update Local Stream
        mDaPersistence.deleteStream(dbStreamToDelete, new Date());
        return dbStreamToDelete;
    }
}

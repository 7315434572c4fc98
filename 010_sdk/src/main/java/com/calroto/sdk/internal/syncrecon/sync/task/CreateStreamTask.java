/*
 * Creates a stream on the remote side for a locally stored stream, then copies the local database
 * id onto the returned stream and saves it through persistence. A transport failure is recorded as
 * a task error and yields null. ERROR and SERVER_ERROR statuses also cancel the pending local sync
 * of that stream.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.SyncStream;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

import java.util.Arrays;

public class CreateStreamTask extends Task<SyncStream, SyncStream> {
    private final Transport mTransport;
    private final SyncMaster.Persistence mDaPersistence;

    public CreateStreamTask(Transport transport, SyncMaster.Persistence daPersistence, SyncStream stream) {
        super(stream);
        mTransport = transport;
        mDaPersistence = daPersistence;
    }

    @Override
    protected final SyncStream execute(SyncStream streamToCreate) throws Exception {
        // Create Remote Stream
        SyncStream createdStream = null;
        try {
            createdStream = mTransport.createStream();
        } catch (TransportException e) {
            // Other status codes leave the local stream's sync state as it is, but every status
            // still records an error below.
            switch (e.getStatus().getCode()) {

                case ERROR:
                case SERVER_ERROR:
                    mDaPersistence.cancelStreamSync(streamToCreate.getDatabaseId());
                    break;
            }
            addError(new TaskError<SyncStream>(this, streamToCreate, e.getMessage(), e));
        }
        // Null here means the transport call failed or returned nothing, so nothing is saved
        // locally.
        if (createdStream == null) {
            return null;
        }
        // Update Local Stream
        createdStream.setDatabaseId(streamToCreate.getDatabaseId());
        // DAO save to db
        mDaPersistence.saveStreams(Arrays.asList(createdStream));
        return createdStream;
    }
}

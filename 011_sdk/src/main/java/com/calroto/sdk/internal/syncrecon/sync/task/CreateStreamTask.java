/*
 * Sends one locally created stream to the server through the client, stores the server's copy in
 * persistence and returns it, or returns null on any failure. Failures are reported through
 * reportError rather than thrown. An unrecoverable transport failure also deletes the local
 * stream.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.Client;
import com.calroto.transport.client.Stream;
import com.calroto.transport.client.TransportException;

/**
 * Creates a stream on the server and stores the returned stream in persistence.
 */
public class CreateStreamTask extends Task<Stream, Stream> {

    private final Client client;
    private final SyncMaster.Persistence persistence;

    public CreateStreamTask(final Client client, final SyncMaster.Persistence persistence, final Stream stream) {
        super(stream);
        this.client = client;
        this.persistence = persistence;
    }

    @Override
    protected Stream execute(final Stream stream) throws Exception {
        Stream created = null;
        try {
            // Attempt to create the stream on the server
            created = client.createStream(stream);
        } catch (final TransportException e) {
            switch (e.getType()) {
                case UNRECOVERABLE:
                    // Only this error type removes the local record; other transport error types
                    // leave it in persistence.
                    persistence.removeStream(stream.getLocalId());
                    break;

                default:
                    // no-op
                    break;
            }
            reportError(new TaskError(this, stream, e.getMessage(), e));
        }

        // Null both when createStream threw and when it returned null, and nothing is persisted in
        // either case.
        if (created == null) {
            // Failed. Drop this job.
            return null;
        }

        // Got a stream. Transfer the local ID over.
        created.setLocalId(stream.getLocalId());
        try {
            // Write to persistence
            if (!created.needsMerge()) {
                persistence.insertStream(created);
            } else {
                // A null merge result keeps the server copy as the return value.
                final Stream persisted = persistence.mergeStream(created, true);
                if (persisted != null) {
                    created = persisted;
                }
            }
            return created;
        } catch (final LayerException e) {
            reportError(new TaskError(this, stream, e.getMessage(), e));
            return null;
        }
    }
}

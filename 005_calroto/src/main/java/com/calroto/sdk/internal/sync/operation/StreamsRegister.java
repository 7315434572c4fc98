/*
 * Registers each given stream with the transport by its ID and data, keeping the streams that
 * succeeded in getRegisteredStreams in input order. A failed registration is recorded with a
 * StreamRegisterError holding that stream, and the loop moves on, so one failure does not stop the
 * rest.
 */
package com.calroto.sdk.internal.sync.operation;

import com.calroto.transport.event.Stream;
import com.calroto.transport.client.TransportClient;
import com.calroto.transport.client.TransportException;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SyncOperation} implementation which registers selected list of {@link Stream}-s.
 */
public class StreamsRegister extends SyncOperation {

    private static final String TAG = StreamsRegister.class.getSimpleName();
    private List<Stream> streams;
    private List<Stream> registeredStreams;

    public final static class StreamRegisterError extends SyncErrorParams {

        private Stream stream;

        public StreamRegisterError(final Stream stream) {
            this.stream = stream;
        }
    }

    public StreamsRegister(final TransportClient transport, final List<Stream> streams,
                           final SyncOperationCallback callback) {
        super(transport, callback);
        this.streams = streams;
        // Created here rather than in run, so a second run appends to the same list and a stream
        // registered twice shows up twice.
        this.registeredStreams = new ArrayList<Stream>();
    }

    public final List<Stream> getRegisteredStreams() {
        return registeredStreams;
    }

    @Override
    public void run() {
        for (Stream stream : streams) {
            try {
                getTransport().registerStream(stream.getId(), stream.data);
                registeredStreams.add(stream);
            } catch (TransportException e) {
                recordError(e, e.getMessage(), new StreamRegisterError(stream));
            }
        }
    }
}

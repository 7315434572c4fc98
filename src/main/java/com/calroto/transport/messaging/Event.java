/*
 * Adds three local fields to the Thrift-package Event: a database id, a stream database id and a
 * stream UUID. The copy constructor leaves all three null. equals, hashCode and toString combine
 * them with the parent's results. Two methods convert the inline_content_parts list between
 * ByteBuffers and byte arrays.
 */
package com.calroto.transport.messaging;

import org.apache.thrift.TBaseHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Event extends com.calroto.transport.thrift.sync.Event {
    private Long mDatabaseId = null;
    private Long mStreamDatabaseId;
    private UUID mStreamId;

    public Event() {
        super();
    }

    public Event(com.calroto.transport.thrift.sync.Event event) {
        super(event);
    }

    public final Long getDatabaseId() {
        return mDatabaseId;
    }

    public final void setDatabaseId(Long databaseId) {
        mDatabaseId = databaseId;
    }

    public final Long getStreamDatabaseId() {
        return mStreamDatabaseId;
    }

    public final void setStreamDatabaseId(Long streamDatabaseId) {
        mStreamDatabaseId = streamDatabaseId;
    }

    public final UUID getStreamId() {
        return mStreamId;
    }

    public final void setStreamId(UUID streamId) {
        mStreamId = streamId;
    }

    /**
     * Returns null when the field is unset. Otherwise it returns one entry per buffer in the same
     * order, with null buffers kept as null entries so positions line up.
     */
    public final List<byte[]> getInlineContentPartBytes() {
        if (!isSetInline_content_parts()) return null;

        List<byte[]> bytes = new ArrayList<byte[]>();
        for (ByteBuffer buffer : inline_content_parts) {
            if (buffer == null) {
                bytes.add(null);
            } else {
                bytes.add(TBaseHelper.byteBufferToByteArray(buffer));
            }
        }
        return bytes;
    }

    /**
     * ByteBuffer.wrap shares each array, so later writes to a passed array show in the event. A
     * null list throws NullPointerException, while null elements stay null.
     */
    public final void setInlineContentPartBytes(List<byte[]> contentPartBytes) {
        List<ByteBuffer> contentParts = new ArrayList<ByteBuffer>();
        for (byte[] contentPart : contentPartBytes) {
            if (contentPart == null) {
                contentParts.add(null);
             } else {
                 contentParts.add(ByteBuffer.wrap(contentPart));
             }
        }
        this.inline_content_parts = contentParts;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;
        // The parent's fields must match first; then the three local fields are compared, with two
        // nulls counting as equal.
        if (!super.equals(o)) return false;

        Event event = (Event) o;

        if (mDatabaseId != null ? !mDatabaseId.equals(event.mDatabaseId) : event.mDatabaseId != null) return false;
        if (mStreamDatabaseId != null ? !mStreamDatabaseId.equals(event.mStreamDatabaseId) : event.mStreamDatabaseId != null) return false;
        if (mStreamId != null ? !mStreamId.equals(event.mStreamId) : event.mStreamId != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Follows equals field by field, with a null field contributing 0. With all three null,
        // the result is the parent's hash times 31 cubed.
        int result = super.hashCode();
        result = 31 * result + (mDatabaseId != null ? mDatabaseId.hashCode() : 0);
        result = 31 * result + (mStreamDatabaseId != null ? mStreamDatabaseId.hashCode() : 0);
        result = 31 * result + (mStreamId != null ? mStreamId.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Event{" +
                "mDatabaseId=" + mDatabaseId +
                ", mStreamDatabaseId=" + mStreamDatabaseId +
                ", mStreamId=" + mStreamId +
                "} extends " + super.toString();
    }
}

/*
 * Adds a local database id to the Thrift-package Stream and reads stream_id as a UUID; equals,
 * hashCode and toString fold the database id into the parent's results.
 */
package com.calroto.transport.messaging;

import com.calroto.transport.util.UUIDUtils;

import java.util.UUID;

public final class Stream extends com.calroto.transport.thrift.sync.Stream {

    private Long mDatabaseId = null;

    public Stream() {
        super();
    }

    /**
     * The copied parent fields do not include the database id, which stays null.
     */
    public Stream(com.calroto.transport.thrift.sync.Stream stream) {
        super(stream);
    }

    public final Long getDatabaseId() {
        return mDatabaseId;
    }

    public final void setDatabaseId(Long databaseID) {
        mDatabaseId = databaseID;
    }

    /**
     * Converts the stream_id bytes with UUIDUtils.fromBytes when the field is set, and returns
     * null otherwise.
     */
    public final UUID getStreamId() {
        if (isSetStream_id()) {
            return UUIDUtils.fromBytes(getStream_id());
        }
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stream)) return false;
        if (!super.equals(o)) return false;

        Stream stream = (Stream) o;

        // Once the parent's fields match, two null database ids count as equal.
        if (mDatabaseId != null ? !mDatabaseId.equals(stream.mDatabaseId) : stream.mDatabaseId != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mDatabaseId != null ? mDatabaseId.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Stream{" +
                "mDatabaseId=" + mDatabaseId +
                "} extends " + super.toString();
    }

}

/*
 * Extends the sync Event with storage-side identifiers: the event's own database id, its stream's
 * database id and the stream's UUID. The client id is exposed as a UUID, converted to and from the
 * raw stored form through UuidUtils on every get and set. equals, hashCode and toString add the
 * three extra fields on top of Event's own results, so two events with equal Event content but
 * different database ids are not equal.
 */
package com.calroto.transport.model;

import com.calroto.transport.thrift.sync.Event;
import com.calroto.transport.util.UuidUtils;

import java.util.UUID;

public class PersistedEvent extends Event {
    private Long databaseId;
    private Long streamDatabaseId;
    private UUID streamId;

    public PersistedEvent(Long databaseId) {
        this.databaseId = databaseId;
    }

    public PersistedEvent() {
        // The cast is needed because a bare null would match both the Long and the Event
        // constructors and fail to compile.
        this((Long)null);
    }

    public PersistedEvent(Long databaseId, Event event) {
        super(event);
        this.databaseId = databaseId;
    }

    public PersistedEvent(Event event) {
        this(null, event);
    }

    public Long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public Long getStreamDatabaseId() {
        return streamDatabaseId;
    }

    public void setStreamDatabaseId(Long streamDatabaseId) {
        this.streamDatabaseId = streamDatabaseId;
    }

    public UUID getStreamId() {
        return streamId;
    }

    public void setStreamId(UUID streamId) {
        this.streamId = streamId;
    }

    /**
     * Returns null when no raw client id is set instead of handing an absent value to UuidUtils.
     */
    public UUID getClientId() {
        return hasClientId() ? UuidUtils.toUuid(getRawClientId()) : null;
    }

    /**
     * A null UUID clears the raw client id rather than converting it.
     */
    public void setClientId(UUID clientId) { setRawClientId(null == clientId ? null : UuidUtils.fromUuid(clientId)); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PersistedEvent)) return false;
        // Event's fields are compared first, so the extra fields are only checked once the
        // inherited content matches.
        if (!super.equals(o)) return false;

        PersistedEvent that = (PersistedEvent) o;

        if (databaseId != null ? !databaseId.equals(that.databaseId) : that.databaseId != null) return false;
        if (streamDatabaseId != null ? !streamDatabaseId.equals(that.streamDatabaseId) : that.streamDatabaseId != null)
            return false;
        return !(streamId != null ? !streamId.equals(that.streamId) : that.streamId != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each null field adds 0, so for example a null databaseId gives result = 31 *
        // super.hashCode() + 0.
        result = 31 * result + (databaseId != null ? databaseId.hashCode() : 0);
        result = 31 * result + (streamDatabaseId != null ? streamDatabaseId.hashCode() : 0);
        result = 31 * result + (streamId != null ? streamId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Event{" +
                "mDatabaseId=" + databaseId +
                ", clientId=" + (getClientId() !=null?getClientId().toString():"null") +
                ", mStreamDatabaseId=" + streamDatabaseId +
                ", mStreamId=" + streamId +
                "} extends " + super.toString();
    }
}

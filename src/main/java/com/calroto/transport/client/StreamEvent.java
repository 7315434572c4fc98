package com.calroto.transport.client;

import com.calroto.transport.thrift.sync.Event;
import com.calroto.transport.thrift.sync.EventType;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * An event the service pushed on a stream.
 */
public class StreamEvent {
    public final String creatorUserId;
    public final Map<String, ByteBuffer> transientMetadata;
    public final EventType type;
    public final int sequence;

    public StreamEvent(Event event) {
        creatorUserId = event.getCreator_id();
        transientMetadata = event.getTransient_metadata();
        type = event.getType();
        sequence = event.getSeq();
    }

    /**
     * @return whether the event adds a message or a member to a stream
     */
    public boolean isCreated() {
        return type == EventType.MESSAGE || type == EventType.MEMBER_ADDED;
    }

    /**
     * @return whether the event stands for a conversation (its membership) or a message
     */
    public boolean isConversationOrMessage() {
        return type == EventType.MESSAGE || type == EventType.MEMBER_ADDED || type == EventType.MEMBER_REMOVED;
    }
}

package com.calroto.sdk.messaging;

import android.net.Uri;

import java.util.List;

/**
 * Abstract view of a conversation, identified by its Uri, with participants given as strings.
 */
public abstract class Conversation {

    /**
     * Gets the ID of this conversation
     *
     * @return ID of this conversation
     */
    public abstract Uri getId();

    /**
     * Gets the participants of this conversation
     *
     * @return List of participants of this conversation
     */
    public abstract List<String> getParticipants();

    /**
     * Gets the deleted state of this conversation
     *
     * @return Deleted state of this conversation
     */
    public abstract boolean isDeleted();
}

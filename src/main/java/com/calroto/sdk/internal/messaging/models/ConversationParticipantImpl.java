/*
 * Holds one member's participation row in a conversation: its database ids, the owning
 * conversation and stream-member ids, timestamps and a sequence number, all through plain getters
 * and setters. Identity rests only on memberId, so two rows for the same member compare equal
 * whatever their other fields hold.
 */
package com.calroto.sdk.internal.messaging.models;

import java.util.Date;

public final class ConversationParticipantImpl {

    private Long databaseId;
    private String memberId;
    private Long streamMemberDatabaseId;
    private Long conversationDatabaseId;
    private Date createdAt;
    private Date deletedAt;
    private Integer seq;

    /**
     * Leaves memberId null; it must be set before hashCode is called.
     */
    public ConversationParticipantImpl() {}

    /**
     * Rejects a null member ID up front; setMemberId has no such check.
     */
    public ConversationParticipantImpl(String memberId) {
        if (memberId == null) {
            throw new IllegalArgumentException("Null member ID");
        }
        this.memberId = memberId;
    }

    public final String getMemberId() {
        return this.memberId;
    }

    public final Long getDatabaseId() {
        return this.databaseId;
    }

    public final void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public final Long getConversationDatabaseId() {
        return this.conversationDatabaseId;
    }

    public final void setConversationDatabaseId(Long conversationDatabaseId) {
        this.conversationDatabaseId = conversationDatabaseId;
    }

    public final Long getStreamMemberDatabaseId() {
        return this.streamMemberDatabaseId;
    }

    public final void setStreamMemberDatabaseId(Long streamMemberDatabaseId) {
        this.streamMemberDatabaseId = streamMemberDatabaseId;
    }

    public final void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public final Date getCreatedAt() {
        return this.createdAt;
    }

    public final void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public final Date getDeletedAt() {
        return this.deletedAt;
    }

    public final void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public final Integer getSeq() {
        return this.seq;
    }

    public final void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * A null memberId on either side always gives false, even when an object is compared with
     * itself.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ConversationParticipantImpl)) {
            return false;
        }
        ConversationParticipantImpl thatParticipant = (ConversationParticipantImpl)obj;
        return this.memberId != null && thatParticipant.memberId != null &&
                this.memberId.equals(thatParticipant.memberId);
    }

    /**
     * Throws NullPointerException while memberId is null.
     */
    @Override
    public final int hashCode() {
        return this.memberId.hashCode();
    }
}

/*
 * Mutable record of one user's recipient status for one message, with a database id and a sequence
 * number. It does no validation, and with no equals override two instances are equal only when
 * they are the same object.
 */
package com.calroto.sdk.internal.messaging.models;

import com.calroto.sdk.messaging.Message;

/**
 * One user's status for one message.
 */
public class MessageRecipientImpl {
    private Long mDatabaseId;
    private Long mMessageDatabaseId;
    private String mUserId;
    private Message.RecipientStatus mRecipientStatus;
    private Integer mSeq;

    /**
     * Leaves every field null, to be filled in afterwards through the setters.
     */
    public MessageRecipientImpl() {
    }

    /**
     * Stores each value exactly as given; any of them may be null, since all fields are boxed or
     * reference types.
     */
    public MessageRecipientImpl(Long databaseId, Long messageDatabaseId, String userId, Message.RecipientStatus recipientStatus, Integer seq) {
        mDatabaseId = databaseId;
        mMessageDatabaseId = messageDatabaseId;
        mUserId = userId;
        mRecipientStatus = recipientStatus;
        mSeq = seq;
    }

    public Long getDatabaseId() {
        return mDatabaseId;
    }

    public void setDatabaseId(Long databaseId) {
        mDatabaseId = databaseId;
    }

    public Long getMessageDatabaseId() {
        return mMessageDatabaseId;
    }

    public void setMessageDatabaseId(Long messageDatabaseId) {
        mMessageDatabaseId = messageDatabaseId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public Message.RecipientStatus getRecipientStatus() {
        return mRecipientStatus;
    }

    public void setRecipientStatus(Message.RecipientStatus recipientStatus) {
        mRecipientStatus = recipientStatus;
    }

    public Integer getSeq() {
        return mSeq;
    }

    public void setSeq(Integer seq) {
        mSeq = seq;
    }
}

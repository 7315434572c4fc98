package com.calroto.sdk.internal.messaging.models;

import com.calroto.sdk.messaging.MessagePart;
import com.calroto.transport.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MessagePartImpl extends MessagePart {


    private String mMimeType;
    private byte[] mData;

    private Long mDatabaseId;
    private Long mMessageDatabaseId;
    private String mUrl;

    public MessagePartImpl() {}

    public MessagePartImpl(String mimeType, byte[] data) {
        mMimeType = mimeType;
        mData = data;
    }

    public MessagePartImpl(String mimeType, InputStream data) throws IOException {
        mMimeType = mimeType;
        mData = Streams.readFully(data);
    }

    public MessagePartImpl(final String text) {
        this(MessagePart.MimeType.TEXT_PLAIN.getMimeType(), text.getBytes());
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public byte[] getData() {
        return mData;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData);
    }

    /**
     * Returns the local database ID of the message part.
     * @return the Cursor database ID of the message part.
     */
    public Long getDatabaseId() {
        return mDatabaseId;
    }

    /**
     * Sets the local database ID.
     * @param databaseId database ID.
     */
    public void setDatabaseId(Long databaseId) {
        this.mDatabaseId = databaseId;
    }

    /**
     * Returns the local database ID of the message this part belongs to.
     * @return database ID or null if unassigned.
     */
    public Long getMessageDatabaseId() {
        return mMessageDatabaseId;
    }

    /**
     * Sets the local database ID of the message this part belongs to.
     * @param messageDatabaseId
     *            database ID or null if unassigned.
     */
    public void setMessageDatabaseId(Long messageDatabaseId) {
        this.mMessageDatabaseId = messageDatabaseId;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    private boolean isEqual(Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessagePartImpl)) return false;
        MessagePartImpl other = (MessagePartImpl) o;
        if (getDatabaseId() == null || other.getDatabaseId() == null) {
            return isEqual(getMimeType(), other.getMimeType()) && Arrays.equals(getData(), other.getData());
        }
        return getDatabaseId().equals(other.getDatabaseId());
    }

    @Override
    public int hashCode() {
        int result = getMimeType() != null ? getMimeType().hashCode() : 0;
        return 31 * result + Arrays.hashCode(getData());
    }
}

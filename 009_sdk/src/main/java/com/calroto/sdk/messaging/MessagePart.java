package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.listeners.LayerProgressListener;
import com.calroto.sdk.query.Queryable;

import java.io.InputStream;

/**
 * A Message is composed of one or more MessageParts which contain the actual user message content.
 * <p>
 * Every MessagePart belongs to a {@link Message}.
 * <p>
 * Content can be retained in {@link #getData()}, or may be streamed using
 * {@link #getDataStream()}.
 */

public abstract class MessagePart implements LayerObject, Queryable {

    @Override
    public abstract Uri getId();

    public abstract Message getMessage();

    /**
     * MIME type of MessagePart.
     *
     * @return MIME type of MessagePart
     */
    public abstract String getMimeType();

    /**
     * Get the content of the MessagePart.
     *
     * @return content bytes or null
     */
    public abstract byte[] getData();

    /**
     * Returns an InputStream to the message part's content bytes. Caller is responsible for closing
     * stream.
     *
     * @return input stream
     */
    public abstract InputStream getDataStream();

    /**
     * Returns the size in octets of the MessagePart's content.
     *
     * @return size in octets
     */
    public abstract long getSize();

    /**
     * Returns the transfer status of this MessagePart.
     *
     * @return TransferStatus current state of the transfer of data to or from the server
     */
    public abstract TransferStatus getTransferStatus();

    /**
     * Attempt to pre-fetch the content for this part and notify listener when content is available.
     *
     * @param listener Callback for listening to when download is finished.
     * @see #isContentReady()
     */
    public abstract void download(LayerProgressListener listener);

    /**
     * Checks if the content of this MessagePart is ready on the local device.
     *
     * @return True if object is downloaded
     * @see #download(LayerProgressListener)
     */
    public abstract boolean isContentReady();

    /**
     * Removes any locally cached content bytes associated with this MessagePart.
     */
    public abstract void deleteLocalContent();

    /**
     * Enum describing the various states of transfer for a given MessagePart
     */
    public static enum TransferStatus {
        /**
         * The values equal the declaration order, which fromOrdinal depends on. Reordering or
         * inserting constants changes what stored integers decode to.
         */
        AWAITING_UPLOAD(0),
        UPLOADING(1),
        READY_FOR_DOWNLOAD(2),
        DOWNLOADING(3),
        COMPLETE(4);

        private final int value;

        private TransferStatus(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Indexes values() directly. The result matches getValue() only while the value order
         * above holds, and an index outside 0..4 throws ArrayIndexOutOfBoundsException.
         */
        public static TransferStatus fromOrdinal(int index) {
            return values()[index];
        }
    }

    /**
     * Lists the message part fields available for querying.
     * Query flags are bits: 1 equality, 2 inclusion, 4 relative.
     */
    public static enum Property implements Queryable.Property {
        /**
         * Flags use the same bits as Message.Property: 1 equality, 2 inclusion, 4 relative. 3
         * means exact or list match only.
         */
        ID(false, 3),

        /**
         * INDEX is available for sorting.
         */
        INDEX(true, 7),
        /**
         * Sortable with all three query kinds (7), so parts can be ordered or filtered by how far
         * their transfer has progressed.
         */
        TRANSFER_STATUS(true, 7),
        /**
         * Query Predicate against MESSAGE allows you to fetch all MessageParts in a single
         * Message.
         */
        MESSAGE(false, 3),
        MIME_TYPE(false, 3),
        /**
         * Unlike Message.Property.PART_SIZE, this size property is sortable as well as relatively
         * queryable.
         */
        SIZE(true, 7);

        private final boolean sortable;
        private final int queryFlags;

        private Property(boolean sortable, int queryByFlags) {
            this.sortable = sortable;
            this.queryFlags = queryByFlags;
        }

        @Override
        public final boolean isSortable() {
            return sortable;
        }

        @Override
        public final boolean isEqualityQueryable() {
            return 0 != (queryFlags & 1);
        }

        @Override
        public final boolean isRelativeQueryable() {
            return 0 != (queryFlags & 4);
        }

        @Override
        public final boolean isInclusionQueryable() {
            return 0 != (queryFlags & 2);
        }
    }
}

package com.calroto.sdk.messaging;

import java.io.InputStream;

/**
 * The atomic unit of a Message.  Each MessagePart corresponds to a single chunk of raw data, with
 * a specific MIME type.
 */
public abstract class MessagePart {

    public abstract byte[] getData();

    /**
     * Gets the InputStream for the data of this message part
     *
     * @return InputStream for the data of this message part
     */
    public abstract InputStream getInputStream();

    /**
     * Gets the MIME type of this message part.  Common MIME types are defined in the
     * MimeType enum.
     *
     * @return MIME type of this message part
     */
    public abstract String getMimeType();

    /**
     * Common MIME types.
     */
    public enum MimeType {
        /**
         * Each constant carries its MIME string. Compare parts through getMimeType, not the
         * constant name.
         */
        APPLICATION_JSON("application/json"),

        IMAGE_JPEG("image/jpeg"),
        IMAGE_PNG("image/png"),

        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain");

        private final String mMimeType;

        MimeType(String mimeType) {
            mMimeType = mimeType;
        }

        /**
         * Returns the String representation of the MIME type ("image/jpeg").  Compare it to
         * getMimeType():
         *
         * <code>
         *    if (MessagePart.MimeType.TEXT_PLAIN.getMimeType().equals(part.getMimeType())) {
         *        // Handle part...
         *    }
         * </code>
         */
        public String getMimeType() {
            return mMimeType;
        }

        /**
         * Returns the MIME string, so a constant formats or concatenates as "text/plain" rather
         * than its name.
         */
        @Override
        public String toString() {
            return getMimeType();
        }
    }

    /**
     * The only constructor that does not throw, so subclasses must chain to it. The public
     * constructors always throw IllegalArgumentException.
     */
    protected MessagePart() {
    }

    /**
     * Not implemented; always throws.
     *
     * @param text String text of the message part
     */
    public MessagePart(String text) {
        throw new IllegalArgumentException("Not implemented");
    }

    /**
     * Not implemented; always throws.
     *
     * @param mimeType MIME type of this message part
     * @param stream   InputStream data
     */
    public MessagePart(String mimeType, InputStream stream) {
        throw new IllegalArgumentException("Not implemented");
    }

    /**
     * Not implemented; always throws.
     *
     * @param mimeType MIME type of this message part
     * @param data     byte[] data
     */
    public MessagePart(String mimeType, byte[] data) {
        throw new IllegalArgumentException("Not implemented");
    }
}

package com.calroto.sdk.internal.util;

import android.util.Base64;

/**
 * Adapter of the String and Base64 byte array class.
 */
public final class Base64Codec {

    private static String charset = "UTF-8";

    /**
     * Both directions use the same flags, so encoded output has no trailing '=' and no line
     * breaks.
     */
    private static int base64Flags = Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Encodes the byte stream to base64 encoded String.
     *
     * @param stream byte stream
     * @return base 64 string from the stream.
     */
    public static String encode(final byte[] stream) {
        return Base64.encodeToString(stream, base64Flags);
    }

    /**
     * Returns the Base64 decoded byte stream from the string.
     *
     * @param encoded encoded base64 string.
     * @return decoded base64 string in bytes.
     */
    public static byte[] decode(final String encoded) {
        return Base64.decode(encoded, base64Flags);
    }
}

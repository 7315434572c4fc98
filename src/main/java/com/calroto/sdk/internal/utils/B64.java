package com.calroto.sdk.internal.utils;

import android.util.Base64;

/**
 * Provides base 64 encoding/decoding via Android's Base64 utility
 */
public class B64 {
    private static String defaultCharset = "UTF-8";
    private static int base64Flags = Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Encodes a byte array into a base 64 string
     *
     * @param bin Binary data
     * @return base 64 encoded string
     */
    public static String encode(byte[] bin) {
        return Base64.encodeToString(bin, base64Flags);
    }

    /**
     * Decodes base 64 data
     *
     * @param str Base 64 encoded data
     * @return decoded data
     */
    public static byte[] decode(String str) {
        return Base64.decode(str, base64Flags);
    }
}

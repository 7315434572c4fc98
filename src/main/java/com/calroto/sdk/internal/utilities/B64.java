/*
 * Converts between text or bytes and Base64 strings using Android's Base64, with UTF-8 for text
 * and one fixed set of flags.
 */
package com.calroto.sdk.internal.utilities;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class B64 {
    private static String FORMAT = "UTF-8";
    /**
     * No padding and no line breaks: five bytes encode to 7 characters, not 8, and decoding uses
     * the same flags.
     */
    private static int FLAGS = Base64.NO_PADDING | Base64.NO_WRAP;

    public static String fromString(String string) {
        String base64 = null;
        try {
            base64 = fromBytes(string.getBytes(FORMAT));
        } catch (UnsupportedEncodingException e) {
            // On this failure the method prints the trace and returns null.
            e.printStackTrace();
        }
        return base64;
    }

    public static String fromBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, FLAGS);
    }

    public static String toString(String base64) {
        String string = null;
        try {
            string = new String(toBytes(base64), FORMAT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

    public static byte[] toBytes(String base64) {
        return Base64.decode(base64, FLAGS);
    }
}

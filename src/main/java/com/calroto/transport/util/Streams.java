package com.calroto.transport.util;

import java.io.IOException;
import java.io.InputStream;

import okio.Okio;

/**
 * Stream helpers.
 */
public class Streams {
    /**
     * @return every byte the stream holds; the stream is closed
     */
    public static byte[] readFully(InputStream in) throws IOException {
        try {
            return Okio.buffer(Okio.source(in)).readByteArray();
        } finally {
            in.close();
        }
    }
}

package com.calroto.transport.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUIDs as strings and as their 16 bytes, most significant first.
 */
public class UUIDUtils {

    /**
     * @return the UUID, or null for a null or empty string
     */
    public static UUID fromString(String uuid) {
        return uuid == null || uuid.isEmpty() ? null : UUID.fromString(uuid);
    }

    public static String toString(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    public static UUID fromBytes(byte[] bytes) {
        if (bytes == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static byte[] toBytes(UUID uuid) {
        if (uuid == null) return null;
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}

/*
 * Builds pieces of SQL text from Java values: sqlEscape turns numbers, UUIDs and strings into
 * literals, fieldValue appends a field test to a caller-owned StringBuilder by way of sqlEscape,
 * and uuidToHex renders a UUID as a blob literal.
 */
package com.calroto.sdk.internal.persistence.sync;

import android.database.DatabaseUtils;

import com.calroto.transport.util.UUIDUtils;

import java.util.UUID;

public class Util {

    /**
     * Only Number, UUID and String are accepted; null or any other type throws
     * IllegalArgumentException, and strings are quoted and escaped by Android's DatabaseUtils.
     */
    public static String sqlEscape(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Cannot convert null object to SQL.");
        } else if (o instanceof Number) {
            return o.toString();
        } else if (o instanceof UUID) {
            return uuidToHex((UUID)o);
        } else if (o instanceof String) {
            return DatabaseUtils.sqlEscapeString((String) o);
        } else {
            throw new IllegalArgumentException("Cannot convert " + o.getClass() + " to SQL.");
        }
    }


    // The values "IS NULL" and "NOT NULL" act as markers for null checks instead of equality.
    public static void fieldValue(StringBuilder builder, String field, Object value) {
        builder.append(field);
        if (value == null || value.equals("IS NULL")) {
            builder.append(" IS NULL");
        } else if (value.equals("NOT NULL")) {
            builder.append(" IS NOT NULL");
        } else {
            builder.append(" = ");
            // Any value other than the markers must be a type sqlEscape accepts, or this throws.
            builder.append(Util.sqlEscape(value));
        }
    }

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    // Formats the UUID's bytes as a SQL blob literal, X'...'.
    public static String uuidToHex(UUID id) {
        byte[] uuidBytes = UUIDUtils.toBytes(id);
        // Each byte needs two hex characters.
        char[] chars = new char[uuidBytes.length * 2];
        for (int i=0; i < uuidBytes.length; i++) {
            // Masking turns the signed byte into 0–255, so byte -1 becomes 255 and yields "FF";
            // otherwise the shift would give a negative index.
            int hexValue = 0xFF & uuidBytes[i];
            chars[i * 2]     = hexDigits[hexValue >>> 4];
            chars[i * 2 + 1] = hexDigits[hexValue & 0x0F];
        }
        return "X'" + new String(chars) + "'";
    }

}

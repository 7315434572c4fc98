/*
 * Holds one key/value entry attached to a conversation or a message, identified by object type,
 * the object's database id and a string key. The two enums map their constants to and from the
 * stored string and integer forms. The value is raw bytes, the key type marks the entry as
 * transient or syncable, and deletedAt and seq are carried as plain fields.
 */
package com.calroto.sdk.internal.messaging.models;

import java.util.Date;

public final class KeyedValueImpl {
    public enum ObjectType {
        CONVERSATION("conversation"),
        MESSAGE("message");

        private final String value;

        private ObjectType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }

        /**
         * Linear scan over the constants; an unknown or null string gives null rather than
         * throwing, so callers must check the result.
         */
        public static ObjectType fromString(String value) {
            for (ObjectType type : ObjectType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum KeyType {
        TRANSIENT(0),
        SYNCABLE(1);

        private final int value;

        private KeyType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        /**
         * Returns null for any code other than 0 or 1, for example 2.
         */
        public static KeyType fromValue(int value) {
            for (KeyType keyType : KeyType.values()) {
                if (keyType.value == value) {
                    return keyType;
                }
            }
            return null;
        }
    }

    private Long      databaseId;
    private Date      deletedAt;
    private ObjectType objectType;
    private Long      objectDatabaseId;
    private KeyType   keyType;
    private String    key;
    /**
     * getValue and setValue hand over this array itself, so edits to it through either side change
     * the stored value.
     */
    private byte[]    value;
    private Integer   seq;

    public final Long getDatabaseId() {
        return this.databaseId;
    }

    public final void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public final Date getDeletedAt() {
        return this.deletedAt;
    }

    public final void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public final ObjectType getObjectType() {
        return this.objectType;
    }

    public final void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public final Long getObjectDatabaseId() {
        return this.objectDatabaseId;
    }

    public final void setObjectDatabaseId(Long objectDatabaseId) {
        this.objectDatabaseId = objectDatabaseId;
    }

    public final KeyType getKeyType() {
        return keyType;
    }

    public final void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final byte[] getValue() {
        return this.value;
    }

    public final void setValue(byte[] value) {
        this.value = value;
    }

    public final Integer getSeq() {
        return this.seq;
    }

    public final void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Equality uses only key, objectDatabaseId and objectType. databaseId, keyType, value, seq and
     * deletedAt are ignored, so two rows that differ only in value compare equal. key must be
     * non-null on this object, or the comparison throws NullPointerException.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyedValueImpl that = (KeyedValueImpl) o;

        if (!key.equals(that.key)) return false;
        if (objectDatabaseId != null ? !objectDatabaseId.equals(that.objectDatabaseId) : that.objectDatabaseId != null)
            return false;
        if (objectType != that.objectType) return false;

        return true;
    }

    /**
     * Combines the same three fields that equals uses, in the usual 31-multiplier pattern, so
     * equal objects hash equally. A null objectDatabaseId contributes 0, giving (objectType hash ×
     * 31 + 0) × 31 + key hash. objectType and key must both be non-null here.
     */
    @Override
    public final int hashCode() {
        int result = objectType.hashCode();
        result = 31 * result + (objectDatabaseId != null ? objectDatabaseId.hashCode() : 0);
        result = 31 * result + key.hashCode();
        return result;
    }
}

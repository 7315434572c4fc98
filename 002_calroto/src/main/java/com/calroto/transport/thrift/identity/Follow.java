/*
 * Holds two required values, a ByteBuffer userId and a String providerUserId, and reads and writes
 * them through an h instance using one of two schemes. a(h) and b(h) pick a scheme factory by the
 * key returned from B(). The standard scheme loops over tagged field headers. The tuple scheme
 * writes the two values back to back in a fixed order. A field counts as set only when its
 * reference is non-null, and validate() requires both to be set after a standard read and before a
 * standard write. Equality, ordering and Java serialization all build on these same presence
 * checks and this scheme dispatch.
 */
package com.calroto.transport.thrift.identity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import lsdkb.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.i;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

public class Follow implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("Follow");
    /**
     * Type byte 11 and ids 1 and 2 here must agree with the case labels and type checks in the
     * standard read and with the metadata in the static block. If one changes without the others,
     * the reader routes the field to k.a instead of storing it.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d USER_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("user_id", (byte) 11, (short) 1);
    private static final lsdkb.lsdka.lsdka.lsdkb.d PROVIDER_USER_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("provider_user_id", (byte) 11, (short) 2);
    public ByteBuffer userId;
    public String providerUserId;
    /**
     * Declared before the static block, so its initializer runs first and the block can fill it.
     * a(h) and b(h) then look it up with the key from B().
     */
    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEME_FACTORIES = new HashMap();
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;

    /**
     * The ids given here are the same short values used in the field descriptors above.
     */
    public enum _Fields {
        USER_ID((short) 1, "user_id"),
        PROVIDER_USER_ID((short) 2, "provider_user_id");
        
        private static final Map<String, _Fields> BY_NAME;
        private final String fieldName;
        private final short thriftId;

        static {
            // Built once when the enum initializes, so findByName is a plain map lookup that
            // yields null for an unknown name.
            BY_NAME = new HashMap();
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                BY_NAME.put(field.getFieldName(), field);
            }
        }

        /**
         * Any id other than 1 or 2 gives null, e.g. findByThriftId(3) is null.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return USER_ID;
                case 2:
                    return PROVIDER_USER_ID;
                default:
                    return null;
            }
        }

        /**
         * An unknown id such as 7 raises IllegalArgumentException with the message "Field 7
         * doesn't exist!" instead of returning null.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields != null) {
                return fields;
            }
            throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
        }

        public static _Fields findByName(String name) {
            return BY_NAME.get(name);
        }

        private _Fields(short thriftId, String fieldName) {
            this.thriftId = thriftId;
            this.fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return this.thriftId;
        }

        public String getFieldName() {
            return this.fieldName;
        }
    }

    private static class FollowStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {
        private FollowStandardScheme() {
        }

        /**
         * Fields may arrive in any order. Only id 1 and id 2 with type byte 11 are stored, and
         * everything else is handed to k.a.
         */
        public void read(h iprot, Follow struct) throws g {
            iprot.g();
            while (true) {
                lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
                // Type byte 0 ends the loop. validate() then throws i if either field never
                // arrived, so a partial struct is rejected only once the terminating header is
                // seen.
                if (schemeField.b == (byte) 0) {
                    iprot.h();
                    struct.validate();
                    return;
                }
                switch (schemeField.c) {
                    case (short) 1:
                        // A matching id with a wrong type byte is not stored, which leaves userId
                        // null unless a later header with id 1 supplies it.
                        if (schemeField.b != (byte) 11) {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                        struct.userId = iprot.x();
                        // Passing true has no effect, since presence comes from the non-null
                        // reference just assigned.
                        struct.setUserIdIsSet(true);
                        break;
                    case (short) 2:
                        // As with id 1, a later header with id 2 overwrites any earlier value.
                        if (schemeField.b != (byte) 11) {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                        struct.providerUserId = iprot.w();
                        struct.setProviderUserIdIsSet(true);
                        break;
                    default:
                        k.a(iprot, schemeField.b);
                        break;
                }
                // Runs after every non-terminating header, whether the field was stored or passed
                // to k.a.
                iprot.j();
            }
        }

        public void write(h oprot, Follow struct) throws g {
            // Validation comes first, so a struct missing either field throws i before anything
            // reaches oprot.
            struct.validate();
            oprot.a(Follow.STRUCT_DESC);
            // Once validate() has passed, neither null check skips a field, so both are written,
            // userId first.
            if (struct.userId != null) {
                oprot.a(Follow.USER_ID_FIELD_DESC);
                oprot.a(struct.userId);
                oprot.b();
            }
            if (struct.providerUserId != null) {
                oprot.a(Follow.PROVIDER_USER_ID_FIELD_DESC);
                oprot.a(struct.providerUserId);
                oprot.b();
            }
            oprot.c();
            oprot.a();
        }

        // a() is the scheme's write entry point, b() its read entry point
        @Override
        public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws g {
            write(oprot, (Follow) struct);
        }

        @Override
        public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws g {
            read(iprot, (Follow) struct);
        }
    }

    private static class FollowStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        private FollowStandardSchemeFactory() {
        }

        public FollowStandardScheme getScheme() {
            return new FollowStandardScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    /**
     * No header marks which value follows, so both sides must use the order userId then
     * providerUserId. The argument is cast to n, so any other h type fails with
     * ClassCastException.
     */
    private static class FollowTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<Follow> {
        private FollowTupleScheme() {
        }

        // writes both required fields without field headers
        @Override
        public void a(h prot, Follow struct) throws g {
            n oprot = (n) prot;
            // No validate() call comes before these writes, unlike the standard write.
            oprot.a(struct.userId);
            oprot.a(struct.providerUserId);
        }

        // reads both required fields in the order they were written
        @Override
        public void b(h prot, Follow struct) throws g {
            n iprot = (n) prot;
            // Nothing here calls validate(); both fields are assigned straight from iprot.
            struct.userId = iprot.x();
            struct.setUserIdIsSet(true);
            struct.providerUserId = iprot.w();
            struct.setProviderUserIdIsSet(true);
        }
    }

    private static class FollowTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        private FollowTupleSchemeFactory() {
        }

        public FollowTupleScheme getScheme() {
            return new FollowTupleScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    static {
        // One factory is registered per scheme class. A B() key other than these two makes the map
        // lookup return null, and the chained call then throws NullPointerException.
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new FollowStandardSchemeFactory());
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new FollowTupleSchemeFactory());
        EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap(_Fields.class);
        // Type byte 11 in both entries matches the field descriptors above.
        tmpMap.put(_Fields.USER_ID, new lsdkb.lsdka.lsdka.lsdka.b("user_id", (byte) 1, new lsdkb.lsdka.lsdka.lsdka.c((byte) 11, "UUID")));
        tmpMap.put(_Fields.PROVIDER_USER_ID, new lsdkb.lsdka.lsdka.lsdka.b("provider_user_id", (byte) 1, new lsdkb.lsdka.lsdka.lsdka.c((byte) 11)));
        // Wrapped as unmodifiable so users of the public map cannot change it, then passed with
        // the class to b.a.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        lsdkb.lsdka.lsdka.lsdka.b.a(Follow.class, metaDataMap);
    }

    /**
     * Presence is just non-null, so an empty buffer or an empty string still counts as set.
     */
    public boolean isSetUserId() {
        return this.userId != null;
    }

    /**
     * Only false has an effect, clearing the field. The same rule holds for
     * setProviderUserIdIsSet.
     */
    public void setUserIdIsSet(boolean value) {
        if (!value) {
            this.userId = null;
        }
    }

    public boolean isSetProviderUserId() {
        return this.providerUserId != null;
    }

    public void setProviderUserIdIsSet(boolean value) {
        if (!value) {
            this.providerUserId = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof Follow) {
            return equalsFollow((Follow) that);
        }
        return false;
    }

    /**
     * A field matches when both sides are unset or both are set with equal values. For example,
     * userId null on both sides passes, userId set on one side only returns false, and two set
     * buffers are compared by ByteBuffer.equals on their remaining bytes.
     */
    public boolean equalsFollow(Follow that) {
        if (that == null) {
            return false;
        }
        boolean this_present_userId = isSetUserId();
        boolean that_present_userId = that.isSetUserId();
        if ((this_present_userId || that_present_userId) && (!this_present_userId || !that_present_userId || !this.userId.equals(that.userId))) {
            return false;
        }
        boolean this_present_providerUserId = isSetProviderUserId();
        boolean that_present_providerUserId = that.isSetProviderUserId();
        if ((this_present_providerUserId || that_present_providerUserId) && (!this_present_providerUserId || !that_present_providerUserId || !this.providerUserId.equals(that.providerUserId))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Unset sorts before set for each field, userId first. Boolean false sorts below true, so if
     * this has userId and other does not, the result is 1. providerUserId decides only when userId
     * ties. A null other throws NullPointerException at getClass().
     */
    public int compareToFollow(Follow other) {
        if (getClass().equals(other.getClass())) {
            int lastComparison = Boolean.valueOf(isSetUserId()).compareTo(Boolean.valueOf(other.isSetUserId()));
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (isSetUserId()) {
                lastComparison = lsdkb.lsdka.lsdka.d.a(this.userId, other.userId);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = Boolean.valueOf(isSetProviderUserId()).compareTo(Boolean.valueOf(other.isSetProviderUserId()));
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (isSetProviderUserId()) {
                lastComparison = lsdkb.lsdka.lsdka.d.a(this.providerUserId, other.providerUserId);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            return 0;
        }
        // Objects of different runtime classes, such as a subclass, are ordered by class name
        // instead.
        return getClass().getName().compareTo(other.getClass().getName());
    }

    @Override
    public void a(h iprot) throws g {
        // The same object can be filled by either the standard or the tuple reader, depending on
        // iprot.B().
        SCHEME_FACTORIES.get(iprot.B()).b().b(iprot, this);
    }

    @Override
    public void b(h oprot) throws g {
        // Mirrors a(h) with the same key lookup but calls the scheme's write side.
        SCHEME_FACTORIES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
        // A null field prints as null. The buffer is appended through its own toString, which
        // shows its position and limit, not its bytes.
        StringBuilder sb = new StringBuilder("Follow(");
        boolean first = true;
        sb.append("user_id:");
        if (this.userId == null) {
            sb.append("null");
        } else {
            sb.append(this.userId);
        }
        first = false;
        if (!false) {
            sb.append(", ");
        }
        sb.append("provider_user_id:");
        if (this.providerUserId == null) {
            sb.append("null");
        } else {
            sb.append(this.providerUserId);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * userId is checked before providerUserId, so when both are missing the message names only
     * user_id.
     */
    public void validate() throws g {
        if (this.userId == null) {
            throw new i("Required field 'user_id' was not present! Struct: " + toString());
        } else if (this.providerUserId == null) {
            throw new i("Required field 'provider_user_id' was not present! Struct: " + toString());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // The ObjectOutputStream is wrapped in lsdkd.a and then c, and written through b(h). A
            // g is rethrown as IOException to fit the hook's checked exception.
            b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Fills the fields through a(h), so the same scheme dispatch as any other read
            // applies.
            a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Any argument that is not a Follow throws ClassCastException at this cast.
        return compareToFollow((Follow) other);
    }
}

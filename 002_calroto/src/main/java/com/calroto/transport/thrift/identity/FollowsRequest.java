/*
 * Wraps one required list of Follow structs and reads and writes it through an h instance. a(h)
 * and b(h) pick a standard or tuple scheme by the key from B(). Each scheme delegates every
 * element to Follow's own a(h) or b(h) on the same h object. The standard scheme frames the list
 * with a header carrying element type byte 12 and the count, while the tuple scheme sends only the
 * count. The field counts as set when non-null, so an empty list is valid while a null one fails
 * validate().
 */
package com.calroto.transport.thrift.identity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lsdkb.lsdka.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdkb.f;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.i;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

public class FollowsRequest implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("FollowsRequest");
    /**
     * Type byte 15 with id 1 must match the read check, the write side and the metadata in the
     * static block.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d FOLLOWS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("follows", (byte) 15, (short) 1);
    public List<Follow> follows;
    /**
     * Filled in the static block below, which runs after this initializer because of declaration
     * order.
     */
    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEME_FACTORIES = new HashMap();
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;

    public enum _Fields {
        FOLLOWS((short) 1, "follows");
        
        private static final Map<String, _Fields> BY_NAME;
        private final String fieldName;
        private final short thriftId;

        static {
            BY_NAME = new HashMap();
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                BY_NAME.put(field.getFieldName(), field);
            }
        }

        /**
         * Only one field exists, so any id but 1 (for example 2) gives null.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return FOLLOWS;
                default:
                    return null;
            }
        }

        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Turns the null from findByThriftId into an IllegalArgumentException naming the id.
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

    private static class FollowsRequestStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {
        private FollowsRequestStandardScheme() {
        }

        /**
         * Uses the same header loop as Follow's reader. Id 1 with a type byte other than 15, and
         * any other id, go to k.a. Type byte 0 ends the loop and runs validate(), which throws i
         * if no list arrived.
         */
        public void read(h iprot, FollowsRequest struct) throws lsdkb.lsdka.lsdka.g {
            iprot.g();
            while (true) {
                lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
                if (schemeField.b == (byte) 0) {
                    iprot.h();
                    struct.validate();
                    return;
                }
                f list;
                switch (schemeField.c) {
                    case (short) 1:
                        if (schemeField.b != (byte) 15) {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                        // The header's b field is the element count. It presizes the ArrayList and
                        // bounds the loop, so a count of 0 yields an empty but present list.
                        list = iprot.m();
                        struct.follows = new ArrayList(list.b);
                        for (int index = 0; index < list.b; index++) {
                            // Each element reads itself through Follow.a with the same iprot, so
                            // it goes through Follow's scheme lookup, including Follow's
                            // validation of both fields on its standard path.
                            Follow follow = new Follow();
                            follow.a(iprot);
                            struct.follows.add(follow);
                        }
                        iprot.n();
                        // A second header with id 1 replaces the earlier list entirely rather than
                        // appending to it.
                        struct.setFollowsIsSet(true);
                        break;
                    default:
                        k.a(iprot, schemeField.b);
                        break;
                }
                iprot.j();
            }
        }

        public void write(h oprot, FollowsRequest struct) throws lsdkb.lsdka.lsdka.g {
            // This check rejects only a null list. A Follow missing a field instead fails inside
            // that element's write when Follow's standard scheme is used, after earlier elements
            // are already out. A null element throws NullPointerException at follow.b.
            struct.validate();
            oprot.a(FollowsRequest.STRUCT_DESC);
            if (struct.follows != null) {
                oprot.a(FollowsRequest.FOLLOWS_FIELD_DESC);
                // The header records element type 12 and the current size, so exactly that many
                // elements must follow, and the list must not change during the loop.
                oprot.a(new f((byte) 12, struct.follows.size()));
                for (Follow follow : struct.follows) {
                    follow.b(oprot);
                }
                oprot.e();
                oprot.b();
            }
            oprot.c();
            oprot.a();
        }

        // a() is the scheme's write entry point, b() its read entry point
        @Override
        public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
            write(oprot, (FollowsRequest) struct);
        }

        @Override
        public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
            read(iprot, (FollowsRequest) struct);
        }
    }

    private static class FollowsRequestStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        private FollowsRequestStandardSchemeFactory() {
        }

        public FollowsRequestStandardScheme getScheme() {
            return new FollowsRequestStandardScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    /**
     * Sends only the count before the elements and calls no validate(). follows must be non-null,
     * or size() throws NullPointerException.
     */
    private static class FollowsRequestTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<FollowsRequest> {
        private FollowsRequestTupleScheme() {
        }

        // writes the list size followed by each element
        @Override
        public void a(h prot, FollowsRequest struct) throws lsdkb.lsdka.lsdka.g {
            n oprot = (n) prot;
            oprot.a(struct.follows.size());
            for (Follow follow : struct.follows) {
                follow.b(oprot);
            }
        }

        // reads the list size, then that many elements
        @Override
        public void b(h prot, FollowsRequest struct) throws lsdkb.lsdka.lsdka.g {
            n iprot = (n) prot;
            // This f only carries the count from t() and element type 12, mirroring what the
            // standard reader gets from a list header.
            f list = new f((byte) 12, iprot.t());
            struct.follows = new ArrayList(list.b);
            for (int index = 0; index < list.b; index++) {
                Follow follow = new Follow();
                follow.a(iprot);
                struct.follows.add(follow);
            }
            struct.setFollowsIsSet(true);
        }
    }

    private static class FollowsRequestTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        private FollowsRequestTupleSchemeFactory() {
        }

        public FollowsRequestTupleScheme getScheme() {
            return new FollowsRequestTupleScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    static {
        // a(h) and b(h) look these factories up by the B() value. An unregistered key makes get
        // return null.
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new FollowsRequestStandardSchemeFactory());
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new FollowsRequestTupleSchemeFactory());
        EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap(_Fields.class);
        // Element type 12 with Follow.class matches the type byte the standard write puts in the
        // list header.
        tmpMap.put(_Fields.FOLLOWS, new lsdkb.lsdka.lsdka.lsdka.b("follows", (byte) 1, new lsdkb.lsdka.lsdka.lsdka.d((byte) 15, new g((byte) 12, Follow.class))));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        lsdkb.lsdka.lsdka.lsdka.b.a(FollowsRequest.class, metaDataMap);
    }

    /**
     * An empty list counts as set; only null is unset.
     */
    public boolean isSetFollows() {
        return this.follows != null;
    }

    public void setFollowsIsSet(boolean value) {
        if (!value) {
            this.follows = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof FollowsRequest) {
            return equalsFollowsRequest((FollowsRequest) that);
        }
        return false;
    }

    /**
     * List.equals compares elements in order through Follow.equals, so the same Follows in a
     * different order are unequal.
     */
    public boolean equalsFollowsRequest(FollowsRequest that) {
        if (that == null) {
            return false;
        }
        boolean this_present_follows = isSetFollows();
        boolean that_present_follows = that.isSetFollows();
        if ((this_present_follows || that_present_follows) && (!this_present_follows || !that_present_follows || !this.follows.equals(that.follows))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Constant, so equal requests always share a hash code.
        return 0;
    }

    /**
     * A request without a list sorts before one with it, because Boolean false is below true. Two
     * requests that both have lists are then ordered by d.a on the lists. A different runtime
     * class falls back to comparing class names.
     */
    public int compareToFollowsRequest(FollowsRequest other) {
        if (getClass().equals(other.getClass())) {
            int lastComparison = Boolean.valueOf(isSetFollows()).compareTo(Boolean.valueOf(other.isSetFollows()));
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (isSetFollows()) {
                lastComparison = lsdkb.lsdka.lsdka.d.a(this.follows, other.follows);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            return 0;
        }
        return getClass().getName().compareTo(other.getClass().getName());
    }

    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
        // The elements are read with this same iprot, so B() also steers how each Follow is read.
        SCHEME_FACTORIES.get(iprot.B()).b().b(iprot, this);
    }

    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
        SCHEME_FACTORIES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
        // The list prints through List.toString, which calls Follow.toString on each element, e.g.
        // FollowsRequest([Follow(user_id:..., provider_user_id:...)]).
        StringBuilder sb = new StringBuilder("FollowsRequest(");
        boolean first = true;
        sb.append("follows:");
        if (this.follows == null) {
            sb.append("null");
        } else {
            sb.append(this.follows);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws lsdkb.lsdka.lsdka.g {
        // Only null fails here; an empty list passes.
        if (this.follows == null) {
            throw new i("Required field 'follows' was not present! Struct: " + toString());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // The ObjectOutputStream is wrapped and written through b(h), with g rethrown as
            // IOException.
            b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
        } catch (lsdkb.lsdka.lsdka.g te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Rebuilds follows through a(h), creating a new Follow for each element.
            a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
        } catch (lsdkb.lsdka.lsdka.g te) {
            throw new IOException(te);
        }
    }

    @Override
    public int compareTo(Object other) {
        // An argument that is not a FollowsRequest throws ClassCastException at this cast.
        return compareToFollowsRequest((FollowsRequest) other);
    }
}

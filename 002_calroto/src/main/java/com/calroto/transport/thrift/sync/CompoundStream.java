/*
 * Holds an optional Stream and an optional set of SyncUserMutation values, and encodes them in two
 * wire forms. a(h) reads and b(h) writes. Each picks a scheme factory from SCHEME_FACTORIES, keyed
 * by the class that the protocol's B() returns. StandardScheme writes tagged fields, while
 * TupleScheme writes a two-bit presence mask followed by the values that are present. A field
 * counts as present exactly when it is non-null, and equality, ordering, toString and validation
 * all follow that rule.
 */
package com.calroto.transport.thrift.sync;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lsdkb.lsdka.lsdka.lsdka.f;
import lsdkb.lsdka.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.l;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

public class CompoundStream implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("CompoundStream");
    /**
     * Each descriptor carries a name, a type byte and a field id; ids 1 and 2 must match the cases
     * in StandardScheme.read and _Fields.findByThriftId.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d STREAM_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("stream", (byte) 12, (short) 1);
    private static final lsdkb.lsdka.lsdka.lsdkb.d MUTATIONS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("mutations", (byte) 14, (short) 2);
    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEME_FACTORIES = new HashMap();
    public Stream stream;
    public Set<SyncUserMutation> mutations;
    private _Fields[] optionals = {_Fields.STREAM, _Fields.MUTATIONS};
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;

    private static class StandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        public StandardScheme getScheme() {
            return new StandardScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    /**
     * Tagged form: every written field carries its descriptor, so a reader matches fields by id
     * rather than by position.
     */
    private static class StandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {
        /**
         * Loops over field headers until one has type byte 0, dispatching on the id in c. An
         * unknown id, or a known id with the wrong type byte, is passed to k.a with that type and
         * not stored, so that field keeps whatever value the struct already held.
         */
        public void read(h iprot, CompoundStream struct) throws lsdkb.lsdka.lsdka.g {
            iprot.g();
            while (true) {
                lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
                // Field type 0 marks the end of the struct
                if (schemeField.b == (byte) 0) {
                    break;
                }
                int i;
                l _list0;
                switch (schemeField.c) {
                    case (short) 1:
                        if (schemeField.b != (byte) 12) {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                        struct.stream = new Stream();
                        struct.stream.a(iprot);
                        struct.setStreamIsSet(true);
                        break;
                    case (short) 2:
                        if (schemeField.b != (byte) 14) {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                        _list0 = iprot.o();
                        // Capacity is twice the header count, so 5 elements give 10. Elements
                        // equal under SyncUserMutation.equals collapse, so the set can end up
                        // smaller than the count.
                        struct.mutations = new HashSet(_list0.b * 2);
                        for (i = 0; i < _list0.b; i++) {
                            SyncUserMutation _elem1 = new SyncUserMutation();
                            _elem1.a(iprot);
                            struct.mutations.add(_elem1);
                        }
                        iprot.p();
                        struct.setMutationsIsSet(true);
                        break;
                    default:
                        k.a(iprot, schemeField.b);
                        break;
                }
                iprot.j();
            }
            iprot.h();
            // Runs only after the whole struct is consumed; an absent field is not rejected.
            struct.validate();
        }

        public void write(h oprot, CompoundStream struct) throws lsdkb.lsdka.lsdka.g {
            // Validation comes before any output, so a failing Stream leaves no partial struct
            // header behind.
            struct.validate();
            oprot.a(CompoundStream.STRUCT_DESC);
            if (struct.stream != null && struct.isSetStream()) {
                oprot.a(CompoundStream.STREAM_FIELD_DESC);
                struct.stream.b(oprot);
                oprot.b();
            }
            if (struct.mutations != null && struct.isSetMutations()) {
                oprot.a(CompoundStream.MUTATIONS_FIELD_DESC);
                // The header holds element type 12, the same code the metadata pairs with
                // SyncUserMutation, plus the count; elements follow in the set's own iteration
                // order.
                oprot.a(new l((byte) 12, struct.mutations.size()));
                for (SyncUserMutation _iter3 : struct.mutations) {
                    _iter3.b(oprot);
                }
                oprot.f();
                oprot.b();
            }
            oprot.c();
            oprot.a();
        }

        @Override
        public void a(h prot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
            write(prot, (CompoundStream) struct);
        }

        @Override
        public void b(h prot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
            read(prot, (CompoundStream) struct);
        }
    }

    private static class TupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        public TupleScheme getScheme() {
            return new TupleScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    /**
     * Compact form with no field headers: reader and writer must both handle stream first and
     * mutations second.
     */
    private static class TupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<CompoundStream> {
        @Override
        public void a(h prot, CompoundStream struct) throws lsdkb.lsdka.lsdka.g {
            n oprot = (n) prot;
            // One bit per optional field that is present
            BitSet optionals = new BitSet();
            if (struct.isSetStream()) {
                optionals.set(0);
            }
            if (struct.isSetMutations()) {
                optionals.set(1);
            }
            // The mask is 2 bits wide, one per field; with only mutations set, bit 1 alone is
            // written, followed by the size and the elements.
            oprot.a(optionals, 2);
            if (struct.isSetStream()) {
                struct.stream.b(oprot);
            }
            if (struct.isSetMutations()) {
                // Only the count precedes the elements; unlike StandardScheme, no element type is
                // written.
                oprot.a(struct.mutations.size());
                for (SyncUserMutation _iter3 : struct.mutations) {
                    _iter3.b(oprot);
                }
            }
        }

        @Override
        public void b(h prot, CompoundStream struct) throws lsdkb.lsdka.lsdka.g {
            int i;
            n iprot = (n) prot;
            BitSet incoming = iprot.b(2);
            if (incoming.get(0)) {
                struct.stream = new Stream();
                struct.stream.a(iprot);
                struct.setStreamIsSet(true);
            }
            if (incoming.get(1)) {
                // The reader rebuilds the header itself with element type 12 and iprot.t() as the
                // element count, because the tuple form carried only the count.
                l _list4 = new l((byte) 12, iprot.t());
                struct.mutations = new HashSet(_list4.b * 2);
                for (i = 0; i < _list4.b; i++) {
                    SyncUserMutation _elem5 = new SyncUserMutation();
                    _elem5.a(iprot);
                    struct.mutations.add(_elem5);
                }
                struct.setMutationsIsSet(true);
            }
        }
    }

    /**
     * Pairs each field with its wire id and name; the static block fills byName from every
     * constant, so findByName returns null for any other name.
     */
    public enum _Fields {
        STREAM((short) 1, "stream"),
        MUTATIONS((short) 2, "mutations");
        
        private static final Map<String, _Fields> byName;
        private final String fieldName;
        private final short thriftId;

        static {
            byName = new HashMap();
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Returns null for ids other than 1 and 2, so findByThriftId(3) is null;
         * findByThriftIdOrThrow turns that into IllegalArgumentException "Field 3 doesn't exist!".
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return STREAM;
                case 2:
                    return MUTATIONS;
                default:
                    return null;
            }
        }

        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields != null) {
                return fields;
            }
            throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
        }

        public static _Fields findByName(String name) {
            return byName.get(name);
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

    static {
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new StandardSchemeFactory());
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new TupleSchemeFactory());
        // The EnumMap keeps _Fields declaration order. Both fields use the same (byte) 2 flag, and
        // the mutations entry nests type 14 around element type 12, mirroring the descriptors. The
        // read-only view is published and passed to b.a with this class.
        Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap(_Fields.class);
        tmpMap.put(_Fields.STREAM, new lsdkb.lsdka.lsdka.lsdka.b("stream", (byte) 2, new g((byte) 12, Stream.class)));
        tmpMap.put(_Fields.MUTATIONS, new lsdkb.lsdka.lsdka.lsdka.b("mutations", (byte) 2, new f((byte) 14, new g((byte) 12, SyncUserMutation.class))));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        lsdkb.lsdka.lsdka.lsdka.b.a(CompoundStream.class, metaDataMap);
    }

    /**
     * There is no separate presence bit, so a value assigned straight to the public field also
     * counts as set.
     */
    public boolean isSetStream() {
        return this.stream != null;
    }

    /**
     * Passing true does nothing, because presence can't exist without a value; false clears the
     * field. The readers call this with true only after assigning.
     */
    public void setStreamIsSet(boolean value) {
        if (!value) {
            this.stream = null;
        }
    }

    public boolean isSetMutations() {
        return this.mutations != null;
    }

    public void setMutationsIsSet(boolean value) {
        if (!value) {
            this.mutations = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof CompoundStream) {
            return isEqualTo((CompoundStream) that);
        }
        return false;
    }

    /**
     * Two absent fields match, and a field present on only one side makes the structs unequal.
     * stream is compared with Stream.isEqualTo, and mutations with Set.equals, which ignores
     * element order.
     */
    public boolean isEqualTo(CompoundStream that) {
        if (that == null) {
            return false;
        }
        boolean this_present_stream = isSetStream();
        boolean that_present_stream = that.isSetStream();
        if (this_present_stream || that_present_stream) {
            if (!this_present_stream || !that_present_stream) {
                return false;
            }
            if (!this.stream.isEqualTo(that.stream)) {
                return false;
            }
        }
        boolean this_present_mutations = isSetMutations();
        boolean that_present_mutations = that.isSetMutations();
        if (this_present_mutations || that_present_mutations) {
            if (!this_present_mutations || !that_present_mutations) {
                return false;
            }
            if (!this.mutations.equals(that.mutations)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Orders by class name first, then field by field in id order. Presence comes first via
     * Boolean.compareTo, so absent sorts before present (false against true gives -1). Values are
     * compared through d.a only when both sides have them.
     */
    public int compareTo(CompoundStream other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }
        int lastComparison = Boolean.valueOf(isSetStream()).compareTo(Boolean.valueOf(other.isSetStream()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetStream()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.stream, other.stream);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMutations()).compareTo(Boolean.valueOf(other.isSetMutations()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMutations()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.mutations, other.mutations);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Fills this object in place using the scheme's read entry; if B() returns a class with no
     * registered factory, get yields null and the chained call throws NullPointerException.
     */
    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
        SCHEME_FACTORIES.get(iprot.B()).b().b(iprot, this);
    }

    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
        SCHEME_FACTORIES.get(oprot.B()).b().a(oprot, this);
    }

    /**
     * Absent fields are omitted, and ", " appears only between two present ones, so a struct with
     * only mutations set prints as CompoundStream(mutations:[...]).
     */
    @Override
    public String toString() {
        boolean first;
        StringBuilder sb = new StringBuilder("CompoundStream(");
        boolean first2 = true;
        if (isSetStream()) {
            first = false;
            sb.append("stream:");
            if (this.stream == null) {
                sb.append("null");
            } else {
                sb.append(this.stream);
            }
        } else {
            first = true;
        }
        if (isSetMutations()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("mutations:");
            if (this.mutations == null) {
                sb.append("null");
            } else {
                sb.append(this.mutations);
            }
        } else {
            first2 = first;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Only a non-null stream is asked to validate itself; the mutation elements are not checked
     * here.
     */
    public void validate() throws lsdkb.lsdka.lsdka.g {
        if (this.stream != null) {
            this.stream.validate();
        }
    }

    /**
     * Java serialization goes through b and a over a wrapped object stream; an lsdkb.lsdka.lsdka.g
     * is rethrown as the cause of an IOException, the checked type these hooks may throw.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
        } catch (lsdkb.lsdka.lsdka.g te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
        } catch (lsdkb.lsdka.lsdka.g te) {
            throw new IOException(te);
        }
    }

    /**
     * Raw Comparable entry point; the cast throws ClassCastException for an argument of another
     * type before any field is compared.
     */
    @Override
    public int compareTo(Object other) {
        return compareTo((CompoundStream) other);
    }
}

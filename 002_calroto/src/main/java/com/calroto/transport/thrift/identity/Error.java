/*
 * Holds an identity-service error as a required ErrorCode and an optional message, and reads and
 * writes itself through a protocol object. The read entry a(h) and the write entry b(h) look up
 * SCHEMES with the protocol's B() value and delegate to either the field-tagged StandardScheme or
 * the compact TupleScheme registered in the static block. Equality, ordering and toString treat a
 * null field as unset. Java serialization is routed through the same protocol path by wrapping the
 * object streams.
 */
package com.calroto.transport.thrift.identity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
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

/**
 * Because this class is in the same package, the simple name Error in this package's code resolves
 * to it rather than to java.lang.Error.
 */
public class Error implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("Error");
    /**
     * The names, tags 8 and 11, and ids 1 and 2 in these descriptors must match the checks in
     * readStandard, or written fields will not be read back.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d ERROR_CODE_FIELD_DESC =
            new lsdkb.lsdka.lsdka.lsdkb.d("error_code", (byte) 8, (short) 1);
    private static final lsdkb.lsdka.lsdka.lsdkb.d ERROR_MESSAGE_FIELD_DESC =
            new lsdkb.lsdka.lsdka.lsdkb.d("error_message", (byte) 11, (short) 2);
    /**
     * Keyed by scheme class; a protocol whose B() value matches neither registered key gives null,
     * and a(h) or b(h) then throws NullPointerException.
     */
    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEMES =
            new HashMap<>();
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> META_DATA_MAP;
    public ErrorCode errorCode;
    public String errorMessage;
    private _Fields[] optionalFields = new _Fields[]{_Fields.ERROR_MESSAGE};

    public boolean isErrorCodeSet() {
        return this.errorCode != null;
    }

    /**
     * Passing false clears errorCode to null; passing true changes nothing, because being set is
     * defined only by errorCode being non-null.
     */
    public void setErrorCodeSet(boolean set) {
        if (!set) {
            this.errorCode = null;
        }

    }

    public boolean isErrorMessageSet() {
        return this.errorMessage != null;
    }

    public void setErrorMessageSet(boolean set) {
        if (!set) {
            this.errorMessage = null;
        }

    }

    /**
     * Defaulting errorCode to AT_UNSPECIFIED_ERROR means a newly built instance already passes
     * validate() and can be written without setting a code.
     */
    public Error() {
        this.errorCode = ErrorCode.AT_UNSPECIFIED_ERROR;

    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        } else {
            return that instanceof Error ? this.equalsFields((Error) that) : false;
        }
    }

    /**
     * Two unset fields count as equal, but a set field never equals an unset one; for example, two
     * errors with the same code where only one has a message are unequal.
     */
    public boolean equalsFields(Error other) {
        if (null == other) {
            return false;
        } else {
            boolean this_present_errorCode = this.isErrorCodeSet();
            boolean that_present_errorCode = other.isErrorCodeSet();
            if (this_present_errorCode || that_present_errorCode) {
                if (!this_present_errorCode || !that_present_errorCode) {
                    return false;
                }

                if (!this.errorCode.equals(other.errorCode)) {
                    return false;
                }
            }

            boolean this_present_errorMessage = this.isErrorMessageSet();
            boolean that_present_errorMessage = other.isErrorMessageSet();
            if (this_present_errorMessage || that_present_errorMessage) {
                if (!this_present_errorMessage || !that_present_errorMessage) {
                    return false;
                }

                if (!this.errorMessage.equals(other.errorMessage)) {
                    return false;
                }
            }

            return true;
        }
    }

    // Every instance shares the same hash code.
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public int compareTo(Object other) {
        // Throws ClassCastException if other is not an Error, because the argument is cast before
        // any comparison.
        return this.compareFields((Error) other);
    }

    /**
     * Different classes are ordered by class name; otherwise errorCode and then errorMessage are
     * compared, with an unset field sorting first because Boolean false is below true, and two set
     * values go to d.a.
     */
    public int compareFields(Error other) {
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        } else {
            int lastComparison = 0;
            lastComparison = Boolean.valueOf(this.isErrorCodeSet()).compareTo(other.isErrorCodeSet());
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isErrorCodeSet()) {
                    lastComparison = lsdkb.lsdka.lsdka.d.a(this.errorCode, other.errorCode);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = Boolean.valueOf(this.isErrorMessageSet()).compareTo(other.isErrorMessageSet());
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.isErrorMessageSet()) {
                        lastComparison = lsdkb.lsdka.lsdka.d.a(this.errorMessage, other.errorMessage);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    return 0;
                }
            }
        }
    }

    @Override
    public void a(h iprot) throws g {
        SCHEMES.get(iprot.B()).b().b(iprot, this);
    }

    @Override
    public void b(h oprot) throws g {
        SCHEMES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
        // error_code is always printed, even when null, but error_message only when set, so a new
        // instance prints Error(error_code:AT_UNSPECIFIED_ERROR).
        StringBuilder sb = new StringBuilder("Error(");
        boolean first = true;
        sb.append("error_code:");
        if (this.errorCode == null) {
            sb.append("null");
        } else {
            sb.append(this.errorCode);
        }

        first = false;
        if (this.isErrorMessageSet()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("error_message:");
            if (this.errorMessage == null) {
                sb.append("null");
            } else {
                sb.append(this.errorMessage);
            }

            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Only errorCode is required. writeStandard calls this before writing and readStandard calls
     * it at the stop field, but the tuple scheme never calls it.
     */
    public void validate() throws g {
        if (this.errorCode == null) {
            throw new i("Required field 'error_code' was not present! Struct: " + this.toString());
        }
    }

    /**
     * Java serialization writes through b(...) and rethrows protocol failures as IOException to
     * fit writeObject's signature.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            this.b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    /**
     * Java deserialization does not run Error's constructor or field initializers, so errorCode
     * starts null here until the protocol read assigns it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            this.a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    static {
        SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new StandardSchemeFactory());
        SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new TupleSchemeFactory());
        // The metadata is built in an EnumMap and made unmodifiable before it is published in
        // META_DATA_MAP and passed with Error.class to b.a.
        Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<>(_Fields.class);
        tmpMap.put(_Fields.ERROR_CODE, new lsdkb.lsdka.lsdka.lsdka.b("error_code", (byte) 1,
                new lsdkb.lsdka.lsdka.lsdka.a((byte) 16, ErrorCode.class)));
        tmpMap.put(_Fields.ERROR_MESSAGE, new lsdkb.lsdka.lsdka.lsdka.b("error_message", (byte) 2,
                new lsdkb.lsdka.lsdka.lsdka.c((byte) 11)));
        META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
        lsdkb.lsdka.lsdka.lsdka.b.a(Error.class, META_DATA_MAP);
    }

    public static enum _Fields {
        ERROR_CODE((short) 1, "error_code"),
        ERROR_MESSAGE((short) 2, "error_message");

        private static final Map<String, Error._Fields> fieldsByName = new HashMap<>();
        private final short thriftId;
        private final String fieldName;

        /**
         * Returns null for any id other than 1 or 2, such as 3; findByThriftIdOrThrow turns that
         * null into an IllegalArgumentException.
         */
        public static Error._Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return ERROR_CODE;
                case 2:
                    return ERROR_MESSAGE;
                default:
                    return null;
            }
        }

        public static Error._Fields findByThriftIdOrThrow(int fieldId) {
            Error._Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            } else {
                return fields;
            }
        }

        public static Error._Fields findByName(String name) {
            return fieldsByName.get(name);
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

        static {
            // Runs after the enum constants and fieldsByName are initialized, so every wire name
            // such as error_code is mapped before findByName can be called.
            for (Error._Fields field : EnumSet.allOf(Error._Fields.class)) {
                fieldsByName.put(field.getFieldName(), field);
            }

        }
    }

    private static class TupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        private TupleSchemeFactory() {
        }

        public TupleScheme newTupleScheme() {
            return new TupleScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return newTupleScheme();
        }
    }

    /**
     * Writes the code unconditionally, then a one-bit flag set, then the message only if it is
     * flagged; the read side must consume the same items in the same order.
     */
    private static class TupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<Error> {
        private TupleScheme() {
        }

        @Override
        public void a(h prot, Error struct) throws g {
            n oprot = (n) prot;
            // errorCode must be non-null here: it is dereferenced with no validate() call first.
            oprot.a(struct.errorCode.getValue());
            // Optional fields are flagged in a bitset ahead of their values.
            BitSet optionals = new BitSet();
            if (struct.isErrorMessageSet()) {
                optionals.set(0);
            }

            oprot.a(optionals, 1);
            if (struct.isErrorMessageSet()) {
                oprot.a(struct.errorMessage);
            }

        }

        @Override
        public void b(h prot, Error struct) throws g {
            n iprot = (n) prot;
            // An unknown integer makes findByValue return null, and because this scheme does not
            // validate, errorCode stays null afterwards.
            struct.errorCode = ErrorCode.findByValue(iprot.t());
            struct.setErrorCodeSet(true);
            if (iprot.b(1).get(0)) {
                struct.errorMessage = iprot.w();
                struct.setErrorMessageSet(true);
            }

        }
    }

    private static class StandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        private StandardSchemeFactory() {
        }

        public StandardScheme newStandardScheme() {
            return new StandardScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return newStandardScheme();
        }
    }

    private static class StandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {
        private StandardScheme() {
        }

        /**
         * Fields are assigned by their id; a field whose id is unknown, or whose tag differs from
         * the one its descriptor declares, goes to k.a instead of being assigned.
         */
        public void readStandard(h iprot, Error struct) throws g {
            iprot.g();

            while (true) {
                lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
                // A stop field ends the struct.
                if (schemeField.b == 0) {
                    iprot.h();
                    // Validation waits until the whole struct is read, so field 1 may appear
                    // anywhere; if it never appears, errorCode keeps its prior value, which is
                    // AT_UNSPECIFIED_ERROR on a newly constructed Error.
                    struct.validate();
                    return;
                }

                switch (schemeField.c) {
                    case 1:
                        if (schemeField.b == 8) {
                            struct.errorCode = ErrorCode.findByValue(iprot.t());
                            struct.setErrorCodeSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    case 2:
                        if (schemeField.b == 11) {
                            struct.errorMessage = iprot.w();
                            struct.setErrorMessageSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    default:
                        k.a(iprot, schemeField.b);
                }

                iprot.j();
            }
        }

        public void writeStandard(h oprot, Error struct) throws g {
            // Validating first means a null errorCode throws before anything for this struct is
            // written.
            struct.validate();
            oprot.a(Error.STRUCT_DESC);
            if (struct.errorCode != null) {
                oprot.a(Error.ERROR_CODE_FIELD_DESC);
                oprot.a(struct.errorCode.getValue());
                oprot.b();
            }

            // When the message is null, the whole field is left out; the reader accepts this
            // because only errorCode is validated.
            if (struct.errorMessage != null && struct.isErrorMessageSet()) {
                oprot.a(Error.ERROR_MESSAGE_FIELD_DESC);
                oprot.a(struct.errorMessage);
                oprot.b();
            }

            oprot.c();
            oprot.a();
        }

        @Override
        public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws g {
            writeStandard(oprot, (Error) struct);
        }

        @Override
        public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws g {
            readStandard(iprot, (Error) struct);
        }
    }
}

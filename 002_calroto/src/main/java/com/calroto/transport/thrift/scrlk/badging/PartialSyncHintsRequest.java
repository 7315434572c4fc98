/*
 * Holds the values of a partial-sync-hints request: two id buffers, a provider user id string, an
 * int messaging version and an optional set of conversation id buffers. It moves these to and from
 * a stream through one of two registered schemes. The a and b methods look up a factory in
 * SCHEME_FACTORIES by the key that B() returns on their argument. The standard or tuple scheme
 * that factory builds then reads or writes the public fields directly. A reference field counts as
 * present when it is non-null, while the presence of messagingVersion is kept in setFieldsBits.
 * Java serialization goes through the same path via writeObject and readObject, and equality and
 * ordering walk the fields in id order.
 */
package com.calroto.transport.thrift.scrlk.badging;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lsdkb.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdka.f;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.l;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

public class PartialSyncHintsRequest implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {

    /**
     * Per-field metadata keyed by _Fields, filled once in the static block and exposed read-only;
     * conversation_ids is registered with code 2 where the other four fields use 3.
     */
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
    /**
     * Each descriptor pairs a wire name with a byte code and the id used by _Fields; the standard
     * reader checks these same byte codes (11, 8, 14) before it stores a value, so a change here
     * must also be made in read.
     */
    private final static lsdkb.lsdka.lsdka.lsdkb.d APP_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("app_id", (byte) 11, (short) 1);
    private final static lsdkb.lsdka.lsdka.lsdkb.d USER_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("user_id", (byte) 11, (short) 2);
    private final static lsdkb.lsdka.lsdka.lsdkb.d PROVIDER_USER_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("provider_user_id", (byte) 11, (short) 3);
    private final static lsdkb.lsdka.lsdka.lsdkb.d MESSAGING_VERSION_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("messaging_version", (byte) 8, (short) 4);
    private final static lsdkb.lsdka.lsdka.lsdkb.d CONVERSATION_IDS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("conversation_ids", (byte) 14, (short) 5);
    /**
     * Keyed by scheme class and filled only in the static block; a and b index it with whatever
     * B() returns on their argument.
     */
    private final static Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEME_FACTORIES = new HashMap();
    private static final m STRUCT_DESC = new m("PartialSyncHintsRequest");

    static {
        // Runs once when the class loads, so both factories are registered before any a or b call
        // can look one up; the metadata is built in an EnumMap, so its iteration follows _Fields
        // declaration order.
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new PartialSyncHintsRequestStandardSchemeFactory());
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new PartialSyncHintsRequestTupleSchemeFactory());
        Map tmpMap = new EnumMap(_Fields.class);
        tmpMap.put(_Fields.APP_ID, new lsdkb.lsdka.lsdka.lsdka.b("app_id", (byte) 3, new lsdkb.lsdka.lsdka.lsdka.c((byte) 11, "UUID")));
        tmpMap.put(_Fields.USER_ID, new lsdkb.lsdka.lsdka.lsdka.b("user_id", (byte) 3, new lsdkb.lsdka.lsdka.lsdka.c((byte) 11, "UUID")));
        tmpMap.put(_Fields.PROVIDER_USER_ID, new lsdkb.lsdka.lsdka.lsdka.b("provider_user_id", (byte) 3, new lsdkb.lsdka.lsdka.lsdka.c((byte) 11)));
        tmpMap.put(_Fields.MESSAGING_VERSION, new lsdkb.lsdka.lsdka.lsdka.b("messaging_version", (byte) 3, new lsdkb.lsdka.lsdka.lsdka.c((byte) 8)));
        tmpMap.put(_Fields.CONVERSATION_IDS, new lsdkb.lsdka.lsdka.lsdka.b("conversation_ids", (byte) 2, new f((byte) 14, new lsdkb.lsdka.lsdka.lsdka.c((byte) 11, "UUID"))));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        lsdkb.lsdka.lsdka.lsdka.b.a(PartialSyncHintsRequest.class, metaDataMap);
    }

    public ByteBuffer appId;
    public ByteBuffer userId;
    public String providerUserId;
    public int messagingVersion;
    public Set<ByteBuffer> conversationIds;
    // bit 0 records whether messagingVersion has been assigned
    private byte setFieldsBits = 0;
    private _Fields optionals[] = {_Fields.CONVERSATION_IDS};

    /**
     * The three id and string fields count as present exactly when they are non-null, so assigning
     * a value marks it present and assigning null clears it.
     */
    public boolean isSetAppId() {
        return this.appId != null;
    }

    /**
     * Passing true changes nothing, because presence already follows the non-null value; only
     * false has an effect, by nulling the field.
     */
    public void setAppIdIsSet(boolean value) {
        if (!value) {
            this.appId = null;
        }
    }

    public boolean isSetUserId() {
        return this.userId != null;
    }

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

    /**
     * An int can't be null, so its presence is held in bit 0 of setFieldsBits through a.a;
     * assigning messagingVersion directly leaves the bit alone, which is why the readers call
     * setMessagingVersionIsSet(true) right after storing the value.
     */
    public boolean isSetMessagingVersion() {
        return lsdkb.lsdka.lsdka.a.a(setFieldsBits, 0);
    }

    public void setMessagingVersionIsSet(boolean set) {
        this.setFieldsBits = lsdkb.lsdka.lsdka.a.a(this.setFieldsBits, 0, set);
    }

    public boolean isSetConversationIds() {
        return this.conversationIds != null;
    }

    public void setConversationIdsIsSet(boolean value) {
        if (!value) {
            this.conversationIds = null;
        }
    }

    /**
     * Because the check uses instanceof, subclasses also qualify; the field-by-field comparison
     * happens in isEqualTo.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof PartialSyncHintsRequest) {
            return isEqualTo((PartialSyncHintsRequest) that);
        }
        return false;
    }

    /**
     * For each reference field, both sides must be present or both absent, and present values must
     * be equal; ByteBuffer.equals compares only the bytes between position and limit, so two
     * buffers over the same data but at different positions differ.
     */
    public boolean isEqualTo(PartialSyncHintsRequest that) {
        if (that == null) {
            return false;
        }

        boolean this_present_a = this.isSetAppId();
        boolean that_present_a = that.isSetAppId();
        if (this_present_a || that_present_a) {
            if (!(this_present_a && that_present_a)) {
                return false;
            }
            if (!this.appId.equals(that.appId)) {
                return false;
            }
        }

        boolean this_present_b = this.isSetUserId();
        boolean that_present_b = that.isSetUserId();
        if (this_present_b || that_present_b) {
            if (!(this_present_b && that_present_b)) {
                return false;
            }
            if (!this.userId.equals(that.userId)) {
                return false;
            }
        }

        boolean this_present_c = this.isSetProviderUserId();
        boolean that_present_c = that.isSetProviderUserId();
        if (this_present_c || that_present_c) {
            if (!(this_present_c && that_present_c)) {
                return false;
            }
            if (!this.providerUserId.equals(that.providerUserId)) {
                return false;
            }
        }

        // messagingVersion is treated as always present here, so only the ints decide: a request
        // whose version was set to 0 equals one whose version was never assigned.
        boolean this_present_d = true;
        boolean that_present_d = true;
        if (this_present_d || that_present_d) {
            if (!(this_present_d && that_present_d)) {
                return false;
            }
            if (this.messagingVersion != that.messagingVersion) {
                return false;
            }
        }

        // Set equality ignores iteration order, and its ByteBuffer elements match by their
        // remaining bytes.
        boolean this_present_e = this.isSetConversationIds();
        boolean that_present_e = that.isSetConversationIds();
        if (this_present_e || that_present_e) {
            if (!(this_present_e && that_present_e)) {
                return false;
            }
            if (!this.conversationIds.equals(that.conversationIds)) {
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
     * Orders by class name when the classes differ, then field by field in id order. Presence is
     * compared with Boolean.compareTo, so an absent field sorts before a present one (false <
     * true). Values are passed to d.a only when both are present. For example, if this has appId
     * and other does not, the first step returns 1 and nothing else is examined. A null other
     * throws NullPointerException at getClass.
     */
    public int compareFields(PartialSyncHintsRequest other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        lastComparison = Boolean.valueOf(isSetAppId()).compareTo(other.isSetAppId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetAppId()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.appId, other.appId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUserId()).compareTo(other.isSetUserId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUserId()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.userId, other.userId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetProviderUserId()).compareTo(other.isSetProviderUserId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetProviderUserId()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.providerUserId, other.providerUserId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Here the set bit of messagingVersion takes part, so a request with the version set
        // orders apart from one without it even when both values are 0.
        lastComparison = Boolean.valueOf(isSetMessagingVersion()).compareTo(other.isSetMessagingVersion());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMessagingVersion()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.messagingVersion, other.messagingVersion);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetConversationIds()).compareTo(other.isSetConversationIds());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetConversationIds()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.conversationIds, other.conversationIds);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads into this instance: the key from B() picks a factory, its b() builds a scheme, and
     * that scheme's b fills the fields. A key missing from SCHEME_FACTORIES makes get return null,
     * and the chained call throws NullPointerException.
     */
    @Override
    public void a(h iprot) throws g {
        SCHEME_FACTORIES.get(iprot.B()).b().b(iprot, this);
    }

    /**
     * Writes in the same way but calls the scheme's a, so the read and write names are swapped
     * between this class (a reads, b writes) and its schemes (b reads, a writes).
     */
    @Override
    public void b(h oprot) throws g {
        SCHEME_FACTORIES.get(oprot.B()).b().a(oprot, this);
    }

    /**
     * The first four fields are always printed, null ones as "null", while conversation_ids
     * appears only when set; ByteBuffer values print their position, limit and capacity rather
     * than their bytes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PartialSyncHintsRequest(");
        boolean first = true;

        sb.append("app_id:");
        if (this.appId == null) {
            sb.append("null");
        } else {
            sb.append(this.appId);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("user_id:");
        if (this.userId == null) {
            sb.append("null");
        } else {
            sb.append(this.userId);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("provider_user_id:");
        if (this.providerUserId == null) {
            sb.append("null");
        } else {
            sb.append(this.providerUserId);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("messaging_version:");
        sb.append(this.messagingVersion);
        first = false;
        if (isSetConversationIds()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("conversation_ids:");
            if (this.conversationIds == null) {
                sb.append("null");
            } else {
                sb.append(this.conversationIds);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws g {}

    /**
     * Java serialization stores the struct in its own encoding by wrapping out and passing it to
     * b; a g thrown while writing is rethrown as IOException, the only checked exception
     * writeObject may declare.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Deserialization runs neither field initializers nor constructors of this class, so
            // the set bits are cleared explicitly before a refills the fields from the stream.
            this.setFieldsBits = 0;
            a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    /**
     * A non-PartialSyncHintsRequest argument fails the cast with ClassCastException before any
     * field is compared.
     */
    @Override
    public int compareTo(Object other) {
        return compareFields((PartialSyncHintsRequest) other);
    }

    /**
     * Gives the five fields the numeric ids that the standard scheme matches against header c
     * values, plus the names used in the descriptors and metaDataMap; the switch in findByThriftId
     * must stay in step with these ids.
     */
    public enum _Fields {
        APP_ID((short) 1, "app_id"),
        USER_ID((short) 2, "user_id"),
        PROVIDER_USER_ID((short) 3, "provider_user_id"),
        MESSAGING_VERSION((short) 4, "messaging_version"),
        CONVERSATION_IDS((short) 5, "conversation_ids");

        /**
         * Filled once when the enum loads, from the same names passed to the constructors.
         */
        private static final Map<String, _Fields> byName = new HashMap();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        private final short thriftId;
        private final String fieldName;

        private _Fields(short thriftId, String fieldName) {
            this.thriftId = thriftId;
            this.fieldName = fieldName;
        }

        /**
         * Returns null for any id outside 1 to 5, such as 0 or 6.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return APP_ID;
                case 2:
                    return USER_ID;
                case 3:
                    return PROVIDER_USER_ID;
                case 4:
                    return MESSAGING_VERSION;
                case 5:
                    return CONVERSATION_IDS;
                default:
                    return null;
            }
        }

        /**
         * For callers that treat an unknown id as an error: an id of 7 gives
         * IllegalArgumentException "Field 7 doesn't exist!".
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields field = findByThriftId(fieldId);
            if (field == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return field;
        }

        /**
         * Returns null for a name that no constant declares, including a differently cased one,
         * since HashMap keys match exactly.
         */
        public static _Fields findByName(String name) {
            return (_Fields) byName.get(name);
        }

        public short getThriftFieldId() {
            return this.thriftId;
        }

        public String getFieldName() {
            return this.fieldName;
        }
    }

    /**
     * Precedes every value with a header carrying its id, so fields may arrive in any order and
     * unknown ones can be passed over.
     */
    private static class PartialSyncHintsRequestStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

        /**
         * Reads headers from iprot.i() until one has b equal to 0, and each header's c selects the
         * field. A header whose c is not 1 to 5, or whose b doesn't match the expected code, is
         * handed to k.a instead of being stored. Fields absent from the input keep their current
         * values, since nothing is cleared before the loop.
         */
        public void read(h iprot, PartialSyncHintsRequest struct) throws g {
            iprot.g();

            while (true) {
                lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
                if (schemeField.b == 0) {
                    iprot.h();
                    struct.validate();
                    return;
                }
                switch (schemeField.c) {
                    case 1:
                        if (schemeField.b == 11) {
                            struct.appId = iprot.x();
                            struct.setAppIdIsSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    case 2:
                        if (schemeField.b == 11) {
                            struct.userId = iprot.x();
                            struct.setUserIdIsSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    case 3:
                        if (schemeField.b == 11) {
                            struct.providerUserId = iprot.w();
                            struct.setProviderUserIdIsSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    case 4:
                        if (schemeField.b == 8) {
                            struct.messagingVersion = iprot.t();
                            struct.setMessagingVersionIsSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    case 5:
                        if (schemeField.b == 14) {
                            l idSet = iprot.o();
                            // Initial capacity is twice the announced count, for example 6 for 3
                            // ids, which keeps the default load factor from being exceeded while
                            // the set fills; duplicate ids collapse, so the set can end up smaller
                            // than the count.
                            struct.conversationIds = new HashSet(2 * idSet.b );
                            for (int index = 0; index < idSet.b ; index++) {
                                ByteBuffer conversationId = iprot.x();
                                struct.conversationIds.add(conversationId);
                            }
                            iprot.p();
                            struct.setConversationIdsIsSet(true);
                        } else {
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    default:
                        k.a(iprot, schemeField.b);
                }
                // j() is called after every header, including those for skipped and unknown
                // fields, so it must stay after the switch rather than move into the cases.
                iprot.j();
            }
        }

        /**
         * Writes fields in id order; the three id and string fields are written only when
         * non-null, but messagingVersion is always written, even with its set bit clear, carrying
         * whatever the int holds (0 on a fresh instance).
         */
        public void write(h oprot, PartialSyncHintsRequest struct) throws g {
            struct.validate();
            oprot.a(PartialSyncHintsRequest.STRUCT_DESC);
            if (struct.appId != null) {
                oprot.a(PartialSyncHintsRequest.APP_ID_FIELD_DESC);
                oprot.a(struct.appId);
                oprot.b();
            }
            if (struct.userId != null) {
                oprot.a(PartialSyncHintsRequest.USER_ID_FIELD_DESC);
                oprot.a(struct.userId);
                oprot.b();
            }
            if (struct.providerUserId != null) {
                oprot.a(PartialSyncHintsRequest.PROVIDER_USER_ID_FIELD_DESC);
                oprot.a(struct.providerUserId);
                oprot.b();
            }
            oprot.a(PartialSyncHintsRequest.MESSAGING_VERSION_FIELD_DESC);
            oprot.a(struct.messagingVersion);
            oprot.b();
            if (struct.conversationIds != null && struct.isSetConversationIds()) {
                oprot.a(PartialSyncHintsRequest.CONVERSATION_IDS_FIELD_DESC);
                // The size goes ahead of the elements, and the standard reader uses it as its loop
                // count.
                oprot.a(new l((byte) 11, struct.conversationIds.size()));
                for (ByteBuffer conversationId : struct.conversationIds) {
                    oprot.a(conversationId);
                }
                oprot.f();
                oprot.b();
            }
            oprot.c();
            oprot.a();
        }

        @Override
        public void a(h protocol, lsdkb.lsdka.lsdka.c struct) throws g {
            write(protocol, (PartialSyncHintsRequest) struct);
        }

        @Override
        public void b(h protocol, lsdkb.lsdka.lsdka.c struct) throws g {
            read(protocol, (PartialSyncHintsRequest) struct);
        }
    }

    /**
     * Each b() call builds a new scheme object; the scheme class declares no fields of its own.
     */
    private static class PartialSyncHintsRequestStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {

        public PartialSyncHintsRequest.PartialSyncHintsRequestStandardScheme getScheme() {
            return new PartialSyncHintsRequestStandardScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }

    /**
     * Writes no per-field headers: a 5-bit presence mask comes first, then the present values in
     * field order, so writer and reader must agree exactly on bit positions and order.
     */
    private static class PartialSyncHintsRequestTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<PartialSyncHintsRequest> {

        /**
         * Bits 0 to 4 follow field ids 1 to 5; for example, with only appId and messagingVersion
         * set the mask holds bits {0, 3}, followed by the appId buffer and then the int. Unlike
         * the standard write, this one leaves out an unset messagingVersion. A prot that is not an
         * n fails the cast.
         */
        @Override
        public void a(h prot, PartialSyncHintsRequest struct) throws g {
            n oprot = (n) prot;
            BitSet optionals = new BitSet();
            if (struct.isSetAppId()) {
                optionals.set(0);
            }
            if (struct.isSetUserId()) {
                optionals.set(1);
            }
            if (struct.isSetProviderUserId()) {
                optionals.set(2);
            }
            if (struct.isSetMessagingVersion()) {
                optionals.set(3);
            }
            if (struct.isSetConversationIds()) {
                optionals.set(4);
            }
            oprot.a(optionals, 5);
            if (struct.isSetAppId()) {
                oprot.a(struct.appId);
            }
            if (struct.isSetUserId()) {
                oprot.a(struct.userId);
            }
            if (struct.isSetProviderUserId()) {
                oprot.a(struct.providerUserId);
            }
            if (struct.isSetMessagingVersion()) {
                oprot.a(struct.messagingVersion);
            }
            if (struct.isSetConversationIds()) {
                // The count goes first so the reader knows how many buffers follow.
                oprot.a(struct.conversationIds.size());
                for (ByteBuffer conversationId : struct.conversationIds) {
                    oprot.a(conversationId);
                }
            }
        }

        /**
         * Reads the 5-bit mask, then only the values whose bits are set, in the same order a wrote
         * them; fields whose bit is clear are left untouched.
         */
        @Override
        public void b(h prot, PartialSyncHintsRequest struct) throws g {
            n iprot = (n) prot;
            BitSet incoming = iprot.b(5);
            if (incoming.get(0)) {
                struct.appId = iprot.x();
                struct.setAppIdIsSet(true);
            }
            if (incoming.get(1)) {
                struct.userId = iprot.x();
                struct.setUserIdIsSet(true);
            }
            if (incoming.get(2)) {
                struct.providerUserId = iprot.w();
                struct.setProviderUserIdIsSet(true);
            }
            if (incoming.get(3)) {
                struct.messagingVersion = iprot.t();
                struct.setMessagingVersionIsSet(true);
            }
            if (incoming.get(4)) {
                // The int count is wrapped with element code 11, and idSet.b then drives the loop;
                // capacity and the collapsing of duplicates match the standard reader.
                l idSet = new l((byte) 11, iprot.t());
                struct.conversationIds = new HashSet(2 * idSet.b);
                for (int index = 0; index < idSet.b; index++) {
                    ByteBuffer conversationId = iprot.x();
                    struct.conversationIds.add(conversationId);
                }
                struct.setConversationIdsIsSet(true);
            }
        }
    }

    private static class PartialSyncHintsRequestTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {

        public PartialSyncHintsRequest.PartialSyncHintsRequestTupleScheme getScheme() {
            return new PartialSyncHintsRequestTupleScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return getScheme();
        }
    }
}

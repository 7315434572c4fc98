/*
 * Holds one reply with eleven optional fields (six single records, four sets of records and a set
 * of byte buffers) and moves it to and from an h in two encodings. The public a(h) and b(h) ask
 * the protocol for a class through B(), look it up in SCHEME_FACTORIES, and get either the
 * field-by-field scheme or the bitset-based tuple scheme. A field counts as present exactly when
 * it is non-null. Writing, equality, ordering and toString each walk the fields in id order 1 to
 * 11. The standard read ends with validate() and the standard write starts with it, while Java
 * serialization goes through the same a(h)/b(h) path.
 */
package com.calroto.transport.thrift.sync;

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

import lsdkb.lsdka.lsdka.lsdka.f;
import lsdkb.lsdka.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.l;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

/**
 * Implements raw Comparable, so compareTo(Object) casts and delegates to the typed
 * compareTo(Response); passing an object that is not a Response throws ClassCastException.
 */
public class Response implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
    /**
     * Built once and handed to oprot.a at the start of every standard-scheme write.
     */
    private static final m STRUCT_DESC = new m("Response");
    /**
     * Each is built from the field name, the code the reader matches against schemeField.b (12 for
     * single records, 14 for sets) and the id the reader switches on; these ids must agree with
     * the case labels in read and with _Fields.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d ERROR_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("error", (byte) 12, (short) 1);
    private static final lsdkb.lsdka.lsdka.lsdkb.d EVENT_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("event", (byte) 12, (short) 2);
    private static final lsdkb.lsdka.lsdka.lsdkb.d STREAM_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("stream", (byte) 12, (short) 3);
    private static final lsdkb.lsdka.lsdka.lsdkb.d STREAMS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("streams", (byte) 14, (short) 4);
    private static final lsdkb.lsdka.lsdka.lsdkb.d STREAM_METADATA_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("stream_metadata", (byte) 12, (short) 5);
    private static final lsdkb.lsdka.lsdka.lsdkb.d CONTENT_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("content", (byte) 14, (short) 6);
    private static final lsdkb.lsdka.lsdka.lsdkb.d MUTATION_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("mutation", (byte) 12, (short) 7);
    private static final lsdkb.lsdka.lsdka.lsdkb.d MUTATIONS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("mutations", (byte) 14, (short) 8);
    private static final lsdkb.lsdka.lsdka.lsdkb.d COMPOUND_STREAM_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("compound_stream", (byte) 12, (short) 9);
    private static final lsdkb.lsdka.lsdka.lsdkb.d COMPOUND_STREAMS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("compound_streams", (byte) 14, (short) 10);
    private static final lsdkb.lsdka.lsdka.lsdkb.d IDS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("ids", (byte) 14, (short) 11);
    /**
     * Keyed by the class a protocol returns from B(). The static block at the end puts in exactly
     * two entries, so a protocol reporting any other class gets null from get, and a(h) or b(h)
     * then throws NullPointerException.
     */
    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEME_FACTORIES = new HashMap();
    /**
     * Fields are public and writable directly; assigning null is the same as clearing the field,
     * because presence is tested only with != null.
     */
    public Error error;
    public Event event;
    public Stream stream;
    /**
     * When filled by either read path this is a HashSet sized from the incoming count.
     */
    public Set<Stream> streams;
    public StreamMetadata streamMetadata;
    public Set<Content> content;
    public SyncUserMutation mutation;
    public Set<SyncUserMutation> mutations;
    public CompoundStream compoundStream;
    public Set<CompoundStream> compoundStreams;
    /**
     * Elements are ByteBuffers taken from iprot.x() on read and passed to oprot.a(ByteBuffer) on
     * write, not nested records; the metadata labels them "UUID".
     */
    public Set<ByteBuffer> ids;
    private _Fields[] optionalFields = {_Fields.ERROR, _Fields.EVENT, _Fields.STREAM, _Fields.STREAMS, _Fields.STREAM_METADATA,
            _Fields.CONTENT, _Fields.MUTATION, _Fields.MUTATIONS, _Fields.COMPOUND_STREAM, _Fields.COMPOUND_STREAMS,
            _Fields.IDS};
    /**
     * Filled in the static block at the end with one entry per _Fields constant and wrapped
     * unmodifiable, so callers cannot add or replace entries.
     */
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;

    /**
     * Hands out a new standard scheme on every b() call; the scheme has no fields, so any instance
     * behaves the same.
     */
    private static class ResponseStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        public ResponseStandardScheme getScheme() {
            return new ResponseStandardScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return this.getScheme();
        }
    }

    // Field-by-field encoding: each present field is written with its own header.
    private static class ResponseStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {
        /**
         * Reads between iprot.g() and iprot.h(), one field header at a time, until a header whose
         * b code is 0 appears. A known id is stored only when its b code matches the expected one
         * (12 for single records, 14 for sets); on a mismatch, and for ids outside 1 to 11, the
         * value goes to k.a instead. validate() runs once all fields are in.
         */
        public void read(h iprot, Response struct) throws lsdkb.lsdka.lsdka.g {
            iprot.g();
            while (true) {
                lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
                // A b code of 0 ends the field list; no iprot.j() follows it, only iprot.h() after
                // the loop.
                if (schemeField.b == 0) {
                    break;
                }
                switch (schemeField.c) {
                    case 1:
                        if (schemeField.b == 12) {
                            // A new instance is created before a(iprot) fills it, so a value
                            // already in this field is replaced, not merged.
                            struct.error = new Error();
                            struct.error.a(iprot);
                            // With true this call changes nothing; the field is already present
                            // because it was just assigned a non-null value.
                            struct.setErrorSet(true);
                            break;
                        } else {
                            // Mismatched code: the value goes to k.a with its declared b code and
                            // the field keeps whatever it held before.
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 2:
                        if (schemeField.b == 12) {
                            struct.event = new Event();
                            struct.event.a(iprot);
                            struct.setEventSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 3:
                        if (schemeField.b == 12) {
                            struct.stream = new Stream();
                            struct.stream.a(iprot);
                            struct.setStreamSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 4:
                        if (schemeField.b == 14) {
                            // setHeader.b bounds the loop, so it is the element count. A capacity
                            // of 2*count, for example 10 for 5 streams, leaves room before the set
                            // resizes. A negative count, or one above 1,073,741,823 whose doubling
                            // wraps (1,100,000,000*2 becomes -2,094,967,296), makes the HashSet
                            // constructor throw IllegalArgumentException before any element is
                            // read.
                            l setHeader = iprot.o();
                            struct.streams = new HashSet<Stream>(2 * setHeader.b);
                            for (int i = 0; i < setHeader.b; ++i) {
                                Stream element = new Stream();
                                element.a(iprot);
                                // Elements that are equal under their own equals collapse into one
                                // entry, so the stored set can hold fewer elements than the count
                                // read.
                                struct.streams.add(element);
                            }
                            // iprot.p() pairs with the iprot.o() above and runs after the last
                            // element, before the field is closed with iprot.j().
                            iprot.p();
                            struct.setStreamsSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 5:
                        if (schemeField.b == 12) {
                            struct.streamMetadata = new StreamMetadata();
                            struct.streamMetadata.a(iprot);
                            struct.setStreamMetadataSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 6:
                        if (schemeField.b == 14) {
                            l setHeader = iprot.o();
                            struct.content = new HashSet<Content>(2 * setHeader.b);
                            for (int i = 0; i < setHeader.b; ++i) {
                                Content element = new Content();
                                element.a(iprot);
                                struct.content.add(element);
                            }
                            iprot.p();
                            struct.setContentSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 7:
                        if (schemeField.b == 12) {
                            struct.mutation = new SyncUserMutation();
                            struct.mutation.a(iprot);
                            struct.setMutationSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 8:
                        if (schemeField.b == 14) {
                            l setHeader = iprot.o();
                            struct.mutations = new HashSet<SyncUserMutation>(2 * setHeader.b);
                            for (int i = 0; i < setHeader.b; ++i) {
                                SyncUserMutation element = new SyncUserMutation();
                                element.a(iprot);
                                struct.mutations.add(element);
                            }
                            iprot.p();
                            struct.setMutationsSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 9:
                        if (schemeField.b == 12) {
                            struct.compoundStream = new CompoundStream();
                            struct.compoundStream.a(iprot);
                            struct.setCompoundStreamSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 10:
                        if (schemeField.b == 14) {
                            l setHeader = iprot.o();
                            struct.compoundStreams = new HashSet<CompoundStream>(2 * setHeader.b);
                            for (int i = 0; i < setHeader.b; ++i) {
                                CompoundStream element = new CompoundStream();
                                element.a(iprot);
                                struct.compoundStreams.add(element);
                            }
                            iprot.p();
                            struct.setCompoundStreamsSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    case 11:
                        if (schemeField.b == 14) {
                            l setHeader = iprot.o();
                            struct.ids = new HashSet<ByteBuffer>(2 * setHeader.b);
                            for (int i = 0; i < setHeader.b; ++i) {
                                // ids elements come straight from iprot.x() rather than through a
                                // nested a(iprot), since they are ByteBuffers and not records.
                                ByteBuffer element = iprot.x();
                                struct.ids.add(element);
                            }
                            iprot.p();
                            struct.setIdsSet(true);
                            break;
                        } else {
                            k.a(iprot, schemeField.b);
                            break;
                        }
                    default:
                        // Ids other than 1 to 11 go to k.a just as mismatches do, and the loop
                        // goes on with the next header.
                        k.a(iprot, schemeField.b);
                        break;
                }
                // iprot.j() runs after every field, stored or not, before the next header is read.
                iprot.j();
            }
            iprot.h();
            // Validation runs only after the end marker and iprot.h(), so it sees every field that
            // was read; a failure surfaces as g.
            struct.validate();
        }

        /**
         * validate() runs before anything is emitted, so a nested record that fails it stops the
         * write before the first oprot call. Present fields are emitted in id order, each between
         * oprot.a(descriptor) and oprot.b(); absent fields cause no calls at all. oprot.c() and
         * oprot.a() follow the last field.
         */
        public void write(h oprot, Response struct) throws lsdkb.lsdka.lsdka.g {
            struct.validate();
            oprot.a(Response.STRUCT_DESC);
            // The isSet check repeats the null test; either one alone decides presence.
            if (struct.error != null && struct.isSetError()) {
                oprot.a(Response.ERROR_FIELD_DESC);
                struct.error.b(oprot);
                oprot.b();
            }
            if (struct.event != null && struct.isSetEvent()) {
                oprot.a(Response.EVENT_FIELD_DESC);
                struct.event.b(oprot);
                oprot.b();
            }
            if (struct.stream != null && struct.isSetStream()) {
                oprot.a(Response.STREAM_FIELD_DESC);
                struct.stream.b(oprot);
                oprot.b();
            }
            if (struct.streams != null && struct.isSetStreams()) {
                oprot.a(Response.STREAMS_FIELD_DESC);
                // The set header carries element code 12 and the current size, and the elements
                // follow in HashSet iteration order, which need not match insertion order.
                oprot.a(new l((byte) 12, struct.streams.size()));
                for (Stream element : struct.streams) {
                    element.b(oprot);
                }
                // oprot.f() ends the set before oprot.b() ends the field; the same pairing is used
                // for every set below.
                oprot.f();
                oprot.b();
            }
            if (struct.streamMetadata != null && struct.isSetStreamMetadata()) {
                oprot.a(Response.STREAM_METADATA_FIELD_DESC);
                struct.streamMetadata.b(oprot);
                oprot.b();
            }
            if (struct.content != null && struct.isSetContent()) {
                oprot.a(Response.CONTENT_FIELD_DESC);
                oprot.a(new l((byte) 12, struct.content.size()));
                for (Content element : struct.content) {
                    element.b(oprot);
                }
                oprot.f();
                oprot.b();
            }
            if (struct.mutation != null && struct.isSetMutation()) {
                oprot.a(Response.MUTATION_FIELD_DESC);
                struct.mutation.b(oprot);
                oprot.b();
            }
            if (struct.mutations != null && struct.isSetMutations()) {
                oprot.a(Response.MUTATIONS_FIELD_DESC);
                oprot.a(new l((byte) 12, struct.mutations.size()));
                for (SyncUserMutation element : struct.mutations) {
                    element.b(oprot);
                }
                oprot.f();
                oprot.b();
            }
            if (struct.compoundStream != null && struct.isSetCompoundStream()) {
                oprot.a(Response.COMPOUND_STREAM_FIELD_DESC);
                struct.compoundStream.b(oprot);
                oprot.b();
            }
            if (struct.compoundStreams != null && struct.isSetCompoundStreams()) {
                oprot.a(Response.COMPOUND_STREAMS_FIELD_DESC);
                oprot.a(new l((byte) 12, struct.compoundStreams.size()));
                for (CompoundStream element : struct.compoundStreams) {
                    element.b(oprot);
                }
                oprot.f();
                oprot.b();
            }
            if (struct.ids != null && struct.isSetIds()) {
                oprot.a(Response.IDS_FIELD_DESC);
                // ids is the only set written with element code 11, matching the raw ByteBuffer
                // elements passed to oprot.a(element).
                oprot.a(new l((byte) 11, struct.ids.size()));
                for (ByteBuffer element : struct.ids) {
                    oprot.a(element);
                }
                oprot.f();
                oprot.b();
            }
            // oprot.c() comes after the last present field and oprot.a() pairs with the
            // oprot.a(STRUCT_DESC) at the start.
            oprot.c();
            oprot.a();
        }

        /**
         * Here a writes and b reads; the tuple scheme uses the same letters for the same
         * directions.
         */
        @Override
        public void a(h prot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
            write(prot, (Response)struct);
        }

        @Override
        public void b(h prot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
            read(prot, (Response)struct);
        }
    }

    // Compact encoding: a bitset of the present fields, followed by their values.
    private static class ResponseTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<Response> {
        /**
         * Writes an 11-bit presence mask, then only the present values in id order, with no field
         * headers and no end marker; bit i stands for field id i+1. For a reply holding only error
         * and ids, bits 0 and 10 are set, then come the error record, the ids count and each
         * buffer. The reader relies on the same bit positions and value order, so a new field has
         * to be added to both methods together.
         */
        @Override
        public void a(h prot, Response struct) throws lsdkb.lsdka.lsdka.g {
            // The cast requires the protocol to be an n; any other h fails with
            // ClassCastException.
            n oprot = (n)prot;
            BitSet optionals = new BitSet();
            if (struct.isSetError()) {
                optionals.set(0);
            }
            if (struct.isSetEvent()) {
                optionals.set(1);
            }
            if (struct.isSetStream()) {
                optionals.set(2);
            }
            if (struct.isSetStreams()) {
                optionals.set(3);
            }
            if (struct.isSetStreamMetadata()) {
                optionals.set(4);
            }
            if (struct.isSetContent()) {
                optionals.set(5);
            }
            if (struct.isSetMutation()) {
                optionals.set(6);
            }
            if (struct.isSetMutations()) {
                optionals.set(7);
            }
            if (struct.isSetCompoundStream()) {
                optionals.set(8);
            }
            if (struct.isSetCompoundStreams()) {
                optionals.set(9);
            }
            if (struct.isSetIds()) {
                optionals.set(10);
            }
            // A width of 11 covers bits 0 to 10, one per field.
            oprot.a(optionals, 11);
            if (struct.isSetError()) {
                struct.error.b(oprot);
            }
            if (struct.isSetEvent()) {
                struct.event.b(oprot);
            }
            if (struct.isSetStream()) {
                struct.stream.b(oprot);
            }
            if (struct.isSetStreams()) {
                // Sets carry only a count through oprot.a(int), with no element code, because the
                // reader supplies the code itself.
                oprot.a(struct.streams.size());
                for (Stream element : struct.streams) {
                    element.b(oprot);
                }
            }
            if (struct.isSetStreamMetadata()) {
                struct.streamMetadata.b(oprot);
            }
            if (struct.isSetContent()) {
                oprot.a(struct.content.size());
                for (Content element : struct.content) {
                    element.b(oprot);
                }
            }
            if (struct.isSetMutation()) {
                struct.mutation.b(oprot);
            }
            if (struct.isSetMutations()) {
                oprot.a(struct.mutations.size());
                for (SyncUserMutation element : struct.mutations) {
                    element.b(oprot);
                }
            }
            if (struct.isSetCompoundStream()) {
                struct.compoundStream.b(oprot);
            }
            if (struct.isSetCompoundStreams()) {
                oprot.a(struct.compoundStreams.size());
                for (CompoundStream element : struct.compoundStreams) {
                    element.b(oprot);
                }
            }
            if (struct.isSetIds()) {
                oprot.a(struct.ids.size());
                for (ByteBuffer element : struct.ids) {
                    oprot.a(element);
                }
            }
        }

        /**
         * Reads the 11-bit mask, then each flagged value in the order the writer used. Unflagged
         * fields are left untouched, so values already on the target stay. Unlike the standard
         * read, this path does not call validate().
         */
        @Override
        public void b(h prot, Response struct) throws lsdkb.lsdka.lsdka.g {
            n iprot = (n)prot;
            // Must ask for the same width, 11, that the writer passed.
            BitSet incoming = iprot.b(11);
            if (incoming.get(0)) {
                struct.error = new Error();
                struct.error.a(iprot);
                struct.setErrorSet(true);
            }
            if (incoming.get(1)) {
                struct.event = new Event();
                struct.event.a(iprot);
                struct.setEventSet(true);
            }
            if (incoming.get(2)) {
                struct.stream = new Stream();
                struct.stream.a(iprot);
                struct.setStreamSet(true);
            }
            if (incoming.get(3)) {
                // The count comes from iprot.t() and is wrapped in an l with element code 12
                // chosen here, since this encoding sends none; the capacity and negative-count
                // behavior matches the standard read.
                l setHeader = new l((byte) 12, iprot.t());
                struct.streams = new HashSet<Stream>(2 * setHeader.b);
                for (int i = 0; i < setHeader.b; ++i) {
                    Stream element = new Stream();
                    element.a(iprot);
                    struct.streams.add(element);
                }
                struct.setStreamsSet(true);
            }
            if (incoming.get(4)) {
                struct.streamMetadata = new StreamMetadata();
                struct.streamMetadata.a(iprot);
                struct.setStreamMetadataSet(true);
            }
            if (incoming.get(5)) {
                l setHeader = new l((byte) 12, iprot.t());
                struct.content = new HashSet<Content>(2 * setHeader.b);
                for (int i = 0; i < setHeader.b; ++i) {
                    Content element = new Content();
                    element.a(iprot);
                    struct.content.add(element);
                }
                struct.setContentSet(true);
            }
            if (incoming.get(6)) {
                struct.mutation = new SyncUserMutation();
                struct.mutation.a(iprot);
                struct.setMutationSet(true);
            }
            if (incoming.get(7)) {
                l setHeader = new l((byte) 12, iprot.t());
                struct.mutations = new HashSet<SyncUserMutation>(2 * setHeader.b);
                for (int i = 0; i < setHeader.b; ++i) {
                    SyncUserMutation element = new SyncUserMutation();
                    element.a(iprot);
                    struct.mutations.add(element);
                }
                struct.setMutationsSet(true);
            }
            if (incoming.get(8)) {
                struct.compoundStream = new CompoundStream();
                struct.compoundStream.a(iprot);
                struct.setCompoundStreamSet(true);
            }
            if (incoming.get(9)) {
                l setHeader = new l((byte) 12, iprot.t());
                struct.compoundStreams = new HashSet<CompoundStream>(2 * setHeader.b);
                for (int i = 0; i < setHeader.b; ++i) {
                    CompoundStream element = new CompoundStream();
                    element.a(iprot);
                    struct.compoundStreams.add(element);
                }
                struct.setCompoundStreamsSet(true);
            }
            if (incoming.get(10)) {
                // Element code 11 for ids mirrors the standard write.
                l setHeader = new l((byte) 11, iprot.t());
                struct.ids = new HashSet<ByteBuffer>(2 * setHeader.b);
                for (int i = 0; i < setHeader.b; ++i) {
                    ByteBuffer element = iprot.x();
                    struct.ids.add(element);
                }
                struct.setIdsSet(true);
            }
        }
    }

    /**
     * Same shape as the standard factory: a new tuple scheme per b() call.
     */
    private static class ResponseTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
        public ResponseTupleScheme getScheme() {
            return new ResponseTupleScheme();
        }

        @Override
        public lsdkb.lsdka.lsdka.lsdkc.a b() {
            return this.getScheme();
        }
    }
    /**
     * Ties each field to its id and its snake_case name. These ids, the case labels in the
     * standard read, the bit index plus one in the tuple scheme and the descriptors above must all
     * agree.
     */
    public enum _Fields {
        ERROR((short) 1, "error"),
        EVENT((short) 2, "event"),
        STREAM((short) 3, "stream"),
        STREAMS((short) 4, "streams"),
        STREAM_METADATA((short) 5, "stream_metadata"),
        CONTENT((short) 6, "content"),
        MUTATION((short) 7, "mutation"),
        MUTATIONS((short) 8, "mutations"),
        COMPOUND_STREAM((short) 9, "compound_stream"),
        COMPOUND_STREAMS((short) 10, "compound_streams"),
        IDS((short) 11, "ids");
        
        /**
         * Keyed by the snake_case name, for example "stream_metadata", not by the Java field name.
         */
        private static final Map<String, _Fields> BY_NAME;
        private final short thriftId;
        private final String fieldName;

        /**
         * Returns null for any id outside 1 to 11, so callers must check; findByThriftIdOrThrow
         * does that check for them.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return ERROR;
                case 2:
                    return EVENT;
                case 3:
                    return STREAM;
                case 4:
                    return STREAMS;
                case 5:
                    return STREAM_METADATA;
                case 6:
                    return CONTENT;
                case 7:
                    return MUTATION;
                case 8:
                    return MUTATIONS;
                case 9:
                    return COMPOUND_STREAM;
                case 10:
                    return COMPOUND_STREAMS;
                case 11:
                    return IDS;
                default:
                    return null;
            }
        }

        /**
         * An unknown id such as 12 raises IllegalArgumentException with the message "Field 12
         * doesn't exist!".
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        /**
         * Lookup is exact and case-sensitive: "stream_metadata" finds STREAM_METADATA, while
         * "streamMetadata" or "STREAM_METADATA" return null.
         */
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

        static {
            // Enum constants are created before this static block runs, so all eleven exist here;
            // their names are distinct, so no entry overwrites another.
            BY_NAME = new HashMap<String, _Fields>();
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                BY_NAME.put(field.getFieldName(), field);
            }
        }
    }


    /**
     * Presence is derived from the field itself, so there is no separate flag to keep in step.
     */
    public boolean isSetError() {
        return this.error != null;
    }

    /**
     * Only false has an effect, clearing the field; true cannot make a null field present, which
     * is why both readers assign the value before calling this. The other setters below follow the
     * same rule.
     */
    public void setErrorSet(boolean value) {
        if (!value) {
            this.error = null;
        }
    }

    public boolean isSetEvent() {
        return this.event != null;
    }

    public void setEventSet(boolean value) {
        if (!value) {
            this.event = null;
        }
    }

    public boolean isSetStream() {
        return this.stream != null;
    }

    public void setStreamSet(boolean value) {
        if (!value) {
            this.stream = null;
        }
    }

    public boolean isSetStreams() {
        return this.streams != null;
    }

    public void setStreamsSet(boolean value) {
        if (!value) {
            this.streams = null;
        }
    }

    public boolean isSetStreamMetadata() {
        return this.streamMetadata != null;
    }

    public void setStreamMetadataSet(boolean value) {
        if (!value) {
            this.streamMetadata = null;
        }
    }

    public boolean isSetContent() {
        return this.content != null;
    }

    public void setContentSet(boolean value) {
        if (!value) {
            this.content = null;
        }
    }

    public boolean isSetMutation() {
        return this.mutation != null;
    }

    public void setMutationSet(boolean value) {
        if (!value) {
            this.mutation = null;
        }
    }

    public boolean isSetMutations() {
        return this.mutations != null;
    }

    public void setMutationsSet(boolean value) {
        if (!value) {
            this.mutations = null;
        }
    }

    public boolean isSetCompoundStream() {
        return this.compoundStream != null;
    }

    public void setCompoundStreamSet(boolean value) {
        if (!value) {
            this.compoundStream = null;
        }
    }

    public boolean isSetCompoundStreams() {
        return this.compoundStreams != null;
    }

    public void setCompoundStreamsSet(boolean value) {
        if (!value) {
            this.compoundStreams = null;
        }
    }

    public boolean isSetIds() {
        return this.ids != null;
    }

    public void setIdsSet(boolean value) {
        if (!value) {
            this.ids = null;
        }
    }

    /**
     * Accepts any object that passes instanceof Response, subclasses included, and defers to
     * equalsResponse; null and other types give false.
     */
    public boolean equals(Object that) {
        return that != null && (that instanceof Response && this.equalsResponse((Response)that));
    }

    /**
     * Compares field by field in id order: absent on both sides passes, present on one side only
     * returns false, and present on both compares values with the nested type's equals method or
     * Set.equals. If this has an error and that does not, the result is false before any later
     * field is looked at.
     */
    public boolean equalsResponse(Response that) {
        if (that == null) {
            return false;
        }
        boolean this_present_error = this.isSetError();
        boolean that_present_error = that.isSetError();
        if (this_present_error || that_present_error) {
            if (!this_present_error || !that_present_error) {
                return false;
            }
            if (!this.error.equalsError(that.error)) {
                return false;
            }
        }
        boolean this_present_event = this.isSetEvent();
        boolean that_present_event = that.isSetEvent();
        if (this_present_event || that_present_event) {
            if (!this_present_event || !that_present_event) {
                return false;
            }
            if (!this.event.equalsEvent(that.event)) {
                return false;
            }
        }
        boolean this_present_stream = this.isSetStream();
        boolean that_present_stream = that.isSetStream();
        if (this_present_stream || that_present_stream) {
            if (!this_present_stream || !that_present_stream) {
                return false;
            }
            if (!this.stream.equalsStream(that.stream)) {
                return false;
            }
        }
        boolean this_present_streams = this.isSetStreams();
        boolean that_present_streams = that.isSetStreams();
        if (this_present_streams || that_present_streams) {
            if (!this_present_streams || !that_present_streams) {
                return false;
            }
            // Set.equals compares contents regardless of iteration order, so two sets read in
            // different orders still match.
            if (!this.streams.equals(that.streams)) {
                return false;
            }
        }
        boolean this_present_stream_metadata = this.isSetStreamMetadata();
        boolean that_present_stream_metadata = that.isSetStreamMetadata();
        if (this_present_stream_metadata || that_present_stream_metadata) {
            if (!this_present_stream_metadata || !that_present_stream_metadata) {
                return false;
            }
            if (!this.streamMetadata.equalsStreamMetadata(that.streamMetadata)) {
                return false;
            }
        }
        boolean this_present_content = this.isSetContent();
        boolean that_present_content = that.isSetContent();
        if (this_present_content || that_present_content) {
            if (!this_present_content || !that_present_content) {
                return false;
            }
            if (!this.content.equals(that.content)) {
                return false;
            }
        }
        boolean this_present_mutation = this.isSetMutation();
        boolean that_present_mutation = that.isSetMutation();
        if (this_present_mutation || that_present_mutation) {
            if (!this_present_mutation || !that_present_mutation) {
                return false;
            }
            if (!this.mutation.equalsSyncUserMutation(that.mutation)) {
                return false;
            }
        }
        boolean this_present_mutations = this.isSetMutations();
        boolean that_present_mutations = that.isSetMutations();
        if (this_present_mutations || that_present_mutations) {
            if (!this_present_mutations || !that_present_mutations) {
                return false;
            }
            if (!this.mutations.equals(that.mutations)) {
                return false;
            }
        }
        boolean this_present_compound_stream = this.isSetCompoundStream();
        boolean that_present_compound_stream = that.isSetCompoundStream();
        if (this_present_compound_stream || that_present_compound_stream) {
            if (!this_present_compound_stream || !that_present_compound_stream) {
                return false;
            }
            if (!this.compoundStream.equalsCompoundStream(that.compoundStream)) {
                return false;
            }
        }
        boolean this_present_compound_streams = this.isSetCompoundStreams();
        boolean that_present_compound_streams = that.isSetCompoundStreams();
        if (this_present_compound_streams || that_present_compound_streams) {
            if (!this_present_compound_streams || !that_present_compound_streams) {
                return false;
            }
            if (!this.compoundStreams.equals(that.compoundStreams)) {
                return false;
            }
        }
        boolean this_present_ids = this.isSetIds();
        boolean that_present_ids = that.isSetIds();
        if (this_present_ids || that_present_ids) {
            if (!this_present_ids || !that_present_ids) {
                return false;
            }
            if (!this.ids.equals(that.ids)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A constant 0 keeps equal responses sharing a hash code for every pair, whatever fields they
     * hold.
     */
    public int hashCode() {
        return 0;
    }

    /**
     * Orders by class name first, then field by field in id order. For each field a missing value
     * sorts before a present one (Boolean false before true), and two present values go to d.a;
     * the first nonzero result is returned. A reply without error therefore sorts before any reply
     * with one, whatever its other fields.
     */
    public int compareTo(Response other) {
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        }
        int lastComparison = 0;
        lastComparison = Boolean.valueOf(this.isSetError()).compareTo(other.isSetError());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetError()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.error, other.error);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetEvent()).compareTo(other.isSetEvent());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetEvent()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.event, other.event);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetStream()).compareTo(other.isSetStream());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetStream()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.stream, other.stream);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetStreams()).compareTo(other.isSetStreams());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetStreams()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.streams, other.streams);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetStreamMetadata()).compareTo(other.isSetStreamMetadata());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetStreamMetadata()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.streamMetadata, other.streamMetadata);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetContent()).compareTo(other.isSetContent());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetContent()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.content, other.content);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetMutation()).compareTo(other.isSetMutation());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetMutation()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.mutation, other.mutation);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetMutations()).compareTo(other.isSetMutations());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetMutations()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.mutations, other.mutations);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetCompoundStream()).compareTo(other.isSetCompoundStream());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetCompoundStream()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.compoundStream, other.compoundStream);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetCompoundStreams()).compareTo(other.isSetCompoundStreams());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetCompoundStreams()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.compoundStreams, other.compoundStreams);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(this.isSetIds()).compareTo(other.isSetIds());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetIds()) {
            lastComparison = lsdkb.lsdka.lsdka.d.a(this.ids, other.ids);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    // Reads this struct using the scheme chosen by the protocol.
    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
        // The scheme's b method reads into this instance in place, so fields missing from the
        // input keep their earlier values.
        SCHEME_FACTORIES.get(iprot.B()).b().b(iprot, this);
    }

    // Writes this struct using the scheme chosen by the protocol.
    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
        // The scheme's a method writes; a protocol whose B() class is not a registered key makes
        // get return null and this call throw NullPointerException.
        SCHEME_FACTORIES.get(oprot.B()).b().a(oprot, this);
    }

    /**
     * Lists only present fields, in id order, separated by ", "; an empty reply prints
     * "Response()" and a reply with only ids prints "Response(ids:...)".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("Response(");
        boolean first = true;
        if (this.isSetError()) {
            sb.append("error:");
            if (this.error == null) {
                sb.append("null");
            } else {
                sb.append(this.error);
            }
            first = false;
        }
        if (this.isSetEvent()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("event:");
            if (this.event == null) {
                sb.append("null");
            } else {
                sb.append(this.event);
            }
            first = false;
        }
        if (this.isSetStream()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("stream:");
            if (this.stream == null) {
                sb.append("null");
            } else {
                sb.append(this.stream);
            }
            first = false;
        }
        if (this.isSetStreams()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("streams:");
            if (this.streams == null) {
                sb.append("null");
            } else {
                sb.append(this.streams);
            }
            first = false;
        }
        if (this.isSetStreamMetadata()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("stream_metadata:");
            if (this.streamMetadata == null) {
                sb.append("null");
            } else {
                sb.append(this.streamMetadata);
            }
            first = false;
        }
        if (this.isSetContent()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("content:");
            if (this.content == null) {
                sb.append("null");
            } else {
                sb.append(this.content);
            }
            first = false;
        }
        if (this.isSetMutation()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("mutation:");
            if (this.mutation == null) {
                sb.append("null");
            } else {
                sb.append(this.mutation);
            }
            first = false;
        }
        if (this.isSetMutations()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("mutations:");
            if (this.mutations == null) {
                sb.append("null");
            } else {
                sb.append(this.mutations);
            }
            first = false;
        }
        if (this.isSetCompoundStream()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("compound_stream:");
            if (this.compoundStream == null) {
                sb.append("null");
            } else {
                sb.append(this.compoundStream);
            }
            first = false;
        }
        if (this.isSetCompoundStreams()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("compound_streams:");
            if (this.compoundStreams == null) {
                sb.append("null");
            } else {
                sb.append(this.compoundStreams);
            }
            first = false;
        }
        if (this.isSetIds()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("ids:");
            if (this.ids == null) {
                sb.append("null");
            } else {
                sb.append(this.ids);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Calls validate() on each of the six single-record fields that is present; the five set
     * fields are not walked, and an empty reply passes.
     */
    public void validate() throws lsdkb.lsdka.lsdka.g {
        if (this.error != null) {
            this.error.validate();
        }
        if (this.event != null) {
            this.event.validate();
        }
        if (this.stream != null) {
            this.stream.validate();
        }
        if (this.streamMetadata != null) {
            this.streamMetadata.validate();
        }
        if (this.mutation != null) {
            this.mutation.validate();
        }
        if (this.compoundStream != null) {
            this.compoundStream.validate();
        }
    }

    /**
     * Java serialization hook: wraps the object stream in lsdkd.a and lsdkb.c and writes through
     * b(h), so the encoding is whichever scheme that protocol's B() selects. A g failure is
     * rethrown as IOException with the original as its cause.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            this.b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
        } catch (lsdkb.lsdka.lsdka.g te) {
            throw new IOException(te);
        }
    }

    /**
     * Counterpart of writeObject: reads the same encoding back through a(h) and turns a g failure
     * into IOException the same way.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            this.a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
        } catch (lsdkb.lsdka.lsdka.g te) {
            throw new IOException(te);
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareTo((Response) o);
    }

    static {
        // Both keys are the base classes the two schemes extend; Map.get compares Class objects
        // exactly, so B() must report one of these two classes itself, not a subclass.
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new ResponseStandardSchemeFactory());
        SCHEME_FACTORIES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new ResponseTupleSchemeFactory());
        // An EnumMap iterates in _Fields order; each entry gets the same (byte)2 argument and a
        // descriptor naming its value type.
        Map tmpMap = new EnumMap(_Fields.class);
        tmpMap.put(_Fields.ERROR, new lsdkb.lsdka.lsdka.lsdka.b("error", (byte)2, new g((byte)12, Error.class)));
        tmpMap.put(_Fields.EVENT, new lsdkb.lsdka.lsdka.lsdka.b("event", (byte)2, new g((byte)12, Event.class)));
        tmpMap.put(_Fields.STREAM, new lsdkb.lsdka.lsdka.lsdka.b("stream", (byte)2, new g((byte)12, Stream.class)));
        // Set fields nest a g descriptor for the element class inside an f descriptor with code
        // 14.
        tmpMap.put(_Fields.STREAMS, new lsdkb.lsdka.lsdka.lsdka.b("streams", (byte)2, new f((byte)14, new g((byte)12, Stream.class))));
        tmpMap.put(_Fields.STREAM_METADATA, new lsdkb.lsdka.lsdka.lsdka.b("stream_metadata", (byte)2, new g((byte)12, StreamMetadata.class)));
        tmpMap.put(_Fields.CONTENT, new lsdkb.lsdka.lsdka.lsdka.b("content", (byte)2, new f((byte)14, new g((byte)12, Content.class))));
        tmpMap.put(_Fields.MUTATION, new lsdkb.lsdka.lsdka.lsdka.b("mutation", (byte)2, new g((byte)12, SyncUserMutation.class)));
        tmpMap.put(_Fields.MUTATIONS, new lsdkb.lsdka.lsdka.lsdka.b("mutations", (byte)2, new f((byte)14, new g((byte)12, SyncUserMutation.class))));
        tmpMap.put(_Fields.COMPOUND_STREAM, new lsdkb.lsdka.lsdka.lsdka.b("compound_stream", (byte)2, new g((byte)12, CompoundStream.class)));
        tmpMap.put(_Fields.COMPOUND_STREAMS, new lsdkb.lsdka.lsdka.lsdka.b("compound_streams", (byte)2, new f((byte)14, new g((byte)12, CompoundStream.class))));
        // ids uses a c descriptor with code 11 and the label "UUID" instead of an element class.
        tmpMap.put(_Fields.IDS, new lsdkb.lsdka.lsdka.lsdka.b("ids", (byte)2, new f((byte)14, new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID"))));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Runs after metaDataMap is assigned, so the unmodifiable map is what b.a receives along
        // with this class.
        lsdkb.lsdka.lsdka.lsdka.b.a(Response.class, metaDataMap);
    }
}

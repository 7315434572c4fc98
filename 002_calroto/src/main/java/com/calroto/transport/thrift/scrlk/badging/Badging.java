/*
 * Holds the argument and result structs for two remote calls: get_badge_counts, which yields a map
 * of int to int, and get_partial_sync_hints, which yields a map of ByteBuffer keys to
 * PartialSyncHints. Each struct writes itself to a protocol object h and reads itself back from
 * one. Each struct's SCHEMES map turns the protocol's B() key into a factory, and the factory
 * builds a scheme. That scheme either walks tagged fields one at a time or writes a presence
 * BitSet followed by bare values. Field ids and byte codes in the static descriptors must agree
 * with each reader's case labels and checks, and a tuple reader must consume values in exactly the
 * order its writer emitted them. Java serialization, equality, ordering and toString all treat a
 * null field as unset.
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

import lsdkb.lsdka.lsdka.lsdka.e;
import lsdkb.lsdka.lsdka.lsdka.f;
import lsdkb.lsdka.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.l;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

/**
 * Namespace for the four nested structs; it declares no state or methods of its own, and every
 * member is a static nested class.
 */
public class Badging {

  /**
   * Carries the three inputs of get_badge_counts. Any field may be null, and null is the only
   * marker of an unset field, so there is no separate bit vector to keep in step with the values.
   */
  public static class get_badge_counts_args implements Serializable, Cloneable, Comparable<get_badge_counts_args>, lsdkb.lsdka.lsdka.c {
    /**
     * Passed to oprot.a as the first step of the field-by-field writer, before any field is
     * written.
     */
    private static final m STRUCT_DESC = new m("get_badge_counts_args");

    /**
     * Each descriptor pairs a wire name with a byte code and a field id. The id (1, 2 or 3) must
     * match a case label in the field-by-field reader, and the byte must match the check made
     * there, or the reader will not assign the field.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d REQUEST_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("request", (byte) 12, (short)1);
    private static final lsdkb.lsdka.lsdka.lsdkb.d MESSAGING_VERSIONS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("messaging_versions", (byte) 14, (short)2);
    private static final lsdkb.lsdka.lsdka.lsdkb.d BADGE_MODE_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("badge_mode", (byte) 8, (short)3);

    /**
     * Maps a scheme base class to the factory for this struct's scheme of that kind; filled once
     * in the static block below and only read afterwards, by a and b.
     */
    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEMES = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();

    public BadgeRequest request;
    /**
     * Read into a HashSet, so repeated values on the wire collapse: reading 3, 3, 4 leaves {3, 4}
     * with size 2, and a later write sends a count of 2.
     */
    public Set<Integer> messagingVersions;
    public BadgeMode badgeMode;

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields {
      /**
       * Each constant holds the field id and wire name used by the descriptors above; the ids
       * here, in findByThriftId and in the descriptors must stay equal.
       */
      REQUEST((short)1, "request"),
      MESSAGING_VERSIONS((short)2, "messaging_versions"),
      BADGE_MODE((short)3, "badge_mode");

      /**
       * Filled from every constant in the static block that follows, keyed by wire name, so
       * findByName("badge_mode") gives BADGE_MODE and an unknown name gives null.
       */
      private static final Map<String, _Fields> BY_NAME = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          BY_NAME.put(field.getFieldName(), field);
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, or null if its not found.
       */
      public static _Fields findByThriftId(int fieldId) {
        // Only ids 1 to 3 resolve; any other id, including 0 or a negative one, yields null.
        switch(fieldId) {
          case 1: // REQUEST
            return REQUEST;
          case 2: // MESSAGING_VERSIONS
            return MESSAGING_VERSIONS;
          case 3: // BADGE_MODE
            return BADGE_MODE;
          default:
            return null;
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, throwing an exception
       * if it is not found.
       */
      public static _Fields findByThriftIdOrThrow(int fieldId) {
        _Fields fields = findByThriftId(fieldId);
        // Turns the null from findByThriftId into an IllegalArgumentException; id 4, for example,
        // produces the message "Field 4 doesn't exist!".
        if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
        return fields;
      }

      /**
       * Find the _Fields constant that matches name, or null if its not found.
       */
      public static _Fields findByName(String name) {
        return BY_NAME.get(name);
      }

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      public short getThriftFieldId() {
        return _thriftId;
      }

      public String getFieldName() {
        return _fieldName;
      }
    }

    /**
     * Per-field type information keyed by _Fields; built in the static block below and then
     * wrapped read-only, so callers cannot add or replace entries.
     */
    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
    static {
      // Registers one factory per scheme kind. The keys are the base classes that the two scheme
      // classes below extend: lsdkc.c for the field-by-field scheme and lsdkc.d for the tuple
      // scheme.
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new get_badge_counts_argsStandardSchemeFactory());
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new get_badge_counts_argsTupleSchemeFactory());
      // An EnumMap keeps its entries in _Fields declaration order, so iteration over metaDataMap
      // runs request, messaging_versions, badge_mode.
      Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
      tmpMap.put(_Fields.REQUEST, new lsdkb.lsdka.lsdka.lsdka.b("request", (byte) 3, 
          new g((byte) 12, BadgeRequest.class)));
      // A nested entry describes a container and its element. The outer 14 matches
      // MESSAGING_VERSIONS_FIELD_DESC, and the inner 8 is the element byte the writer puts in the
      // set header.
      tmpMap.put(_Fields.MESSAGING_VERSIONS, new lsdkb.lsdka.lsdka.lsdka.b("messaging_versions", (byte) 3, 
          new f((byte) 14, 
              new lsdkb.lsdka.lsdka.lsdka.c((byte) 8))));
      tmpMap.put(_Fields.BADGE_MODE, new lsdkb.lsdka.lsdka.lsdka.b("badge_mode", (byte) 3, 
          new lsdkb.lsdka.lsdka.lsdka.a((byte) 16, BadgeMode.class)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      // Hands the finished read-only map to b.a together with this class; every entry above
      // carries the same (byte) 3 flag.
      lsdkb.lsdka.lsdka.lsdka.b.a(get_badge_counts_args.class, metaDataMap);
    }

    /** Returns true if field request is set (has been assigned a value) and false otherwise */
    public boolean isSetRequest() {
      return this.request != null;
    }

    /**
     * Passing true does nothing, since a field counts as set only by being non-null; passing false
     * clears it. The readers call this with true right after assigning, so there it never changes
     * the outcome.
     */
    public void setRequestIsSet(boolean __value) {
      if (!__value) {
        this.request = null;
      }
    }

    /** Returns true if field messagingVersions is set (has been assigned a value) and false otherwise */
    public boolean isSetMessagingVersions() {
      return this.messagingVersions != null;
    }

    public void setMessagingVersionsIsSet(boolean __value) {
      if (!__value) {
        this.messagingVersions = null;
      }
    }

    /** Returns true if field badgeMode is set (has been assigned a value) and false otherwise */
    public boolean isSetBadgeMode() {
      return this.badgeMode != null;
    }

    public void setBadgeModeIsSet(boolean __value) {
      if (!__value) {
        this.badgeMode = null;
      }
    }

    /**
     * Only another get_badge_counts_args can be equal. Null and every other type give false, and
     * the field-by-field work happens in isEqualTo.
     */
    @Override
    public boolean equals(Object that) {
      if (that == null)
        return false;
      if (that instanceof get_badge_counts_args)
        return this.isEqualTo((get_badge_counts_args)that);
      return false;
    }

    /**
     * Fields are checked in the order request, messagingVersions, badgeMode. Both unset counts as
     * a match, exactly one set is a mismatch, and both set defers to a value comparison.
     */
    public boolean isEqualTo(get_badge_counts_args that) {
      if (that == null)
        return false;

      boolean this_present_request = true && this.isSetRequest();
      boolean that_present_request = true && that.isSetRequest();
      if (this_present_request || that_present_request) {
        if (!(this_present_request && that_present_request))
          return false;
        // request is compared through BadgeRequest.fieldsEqual rather than equals.
        if (!this.request.fieldsEqual(that.request))
          return false;
      }

      boolean this_present_messagingVersions = true && this.isSetMessagingVersions();
      boolean that_present_messagingVersions = true && that.isSetMessagingVersions();
      if (this_present_messagingVersions || that_present_messagingVersions) {
        if (!(this_present_messagingVersions && that_present_messagingVersions))
          return false;
        // Set equality ignores order, so {1, 2} equals {2, 1}.
        if (!this.messagingVersions.equals(that.messagingVersions))
          return false;
      }

      boolean this_present_badgeMode = true && this.isSetBadgeMode();
      boolean that_present_badgeMode = true && that.isSetBadgeMode();
      if (this_present_badgeMode || that_present_badgeMode) {
        if (!(this_present_badgeMode && that_present_badgeMode))
          return false;
        if (!this.badgeMode.equals(that.badgeMode))
          return false;
      }

      return true;
    }

    /**
     * Every instance hashes to 0, so objects that isEqualTo reports equal always share a hash
     * code, whatever their fields hold.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Orders by class name when the runtime classes differ. Otherwise it compares field by field
     * in declaration order and returns the first nonzero result.
     */
    public int compareTo(get_badge_counts_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      // Boolean ordering puts false before true, so an unset field sorts first. With request unset
      // here and set in other, the method returns -1 before any value is looked at.
      lastComparison = Boolean.valueOf(isSetRequest()).compareTo(other.isSetRequest());
      if (lastComparison != 0) {
        return lastComparison;
      }
      // Values are compared only when both sides are set, which the presence check just above
      // guarantees at this point.
      if (isSetRequest()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.request, other.request);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetMessagingVersions()).compareTo(other.isSetMessagingVersions());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMessagingVersions()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.messagingVersions, other.messagingVersions);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetBadgeMode()).compareTo(other.isSetBadgeMode());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetBadgeMode()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.badgeMode, other.badgeMode);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      return 0;
    }

    /**
     * Fills this object from iprot. The protocol's B() key picks a factory from SCHEMES, the
     * factory builds a new scheme, and that scheme's b reads the fields. Only the two keys
     * registered in the static block find a factory.
     */
    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(iprot.B()).b().b(iprot, this);
    }

    /**
     * Writes this object along the same path that a uses to read it, but through the scheme's a
     * entry point.
     */
    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
      // Builds get_badge_counts_args(request:..., messaging_versions:..., badge_mode:...) and
      // prints null for each unset field. With only messagingVersions {2} set, the text reads
      // request:null, messaging_versions:[2], badge_mode:null.
      StringBuilder sb = new StringBuilder("get_badge_counts_args(");
      boolean first = true;

      sb.append("request:");
      if (this.request == null) {
        sb.append("null");
      } else {
        sb.append(this.request);
      }
      first = false;
      if (!first) sb.append(", ");
      sb.append("messaging_versions:");
      if (this.messagingVersions == null) {
        sb.append("null");
      } else {
        sb.append(this.messagingVersions);
      }
      first = false;
      if (!first) sb.append(", ");
      sb.append("badge_mode:");
      if (this.badgeMode == null) {
        sb.append("null");
      } else {
        sb.append(this.badgeMode);
      }
      first = false;
      sb.append(")");
      return sb.toString();
    }

    /**
     * Checks only the nested request, through its own validate. An unset request and both of the
     * other fields, set or not, pass without error.
     */
    public void validate() throws lsdkb.lsdka.lsdka.g {
      if (request != null) {
        request.validate();
      }
    }

    /**
     * Java serialization calls this private hook. The stream is wrapped twice and the struct is
     * written through b, and a protocol exception is rethrown as an IOException so that it fits
     * the hook's signature.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      try {
        b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Rebuilds this object from the stream through a. Deserialization runs no constructor of this
     * class, so every field starts out null until the read assigns it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
        a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Each call to b returns a new scheme, and the scheme keeps no fields, so nothing is shared
     * between reads or writes.
     */
    private static class get_badge_counts_argsStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_badge_counts_argsStandardScheme b() {
        return new get_badge_counts_argsStandardScheme();
      }
    }

    /**
     * Field-by-field scheme: the writer tags each non-null field with its descriptor, and the
     * reader loops over tagged fields until it meets a descriptor whose b is 0.
     */
    private static class get_badge_counts_argsStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

      public void read(h iprot, get_badge_counts_args struct) throws lsdkb.lsdka.lsdka.g {
        lsdkb.lsdka.lsdka.lsdkb.d schemeField;
        // The reader brackets its loop with iprot.g and iprot.h, just as the writer brackets its
        // fields with oprot.a(STRUCT_DESC) and the closing calls.
        iprot.g();
        while (true)
        {
          schemeField = iprot.i();
          // b holds the byte and c the short that each descriptor was built with; a descriptor
          // whose b is 0 ends the loop.
          if (schemeField.b == 0) { 
            break;
          }
          // An id with no case goes to default and is passed to k.a with its byte, leaving every
          // field of the struct untouched.
          switch (schemeField.c) {
            case 1: // REQUEST
              // Id 1 with any byte other than 12 is not read as a BadgeRequest but passed to k.a,
              // so request keeps whatever it held before.
              if (schemeField.b == 12) {
                // A fresh BadgeRequest is built and reads itself from the same protocol,
                // continuing at the current position.
                struct.request = new BadgeRequest();
                struct.request.a(iprot);
                struct.setRequestIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            case 2: // MESSAGING_VERSIONS
              if (schemeField.b == 14) {
                {
                  l set = iprot.o();
                  // Capacity is twice the announced count, so 5 elements give an initial capacity
                  // of 10. A count of 0 gives an empty set, which still counts as set because it
                  // is non-null.
                  struct.messagingVersions = new HashSet<Integer>(2*set.b);
                  for (int i = 0; i < set.b; ++i)
                  {
                    int element;
                    // Each element is read as an int, and the loop runs exactly set.b times
                    // whatever values arrive.
                    element = iprot.t();
                    struct.messagingVersions.add(element);
                  }
                  iprot.p();
                }
                struct.setMessagingVersionsIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            case 3: // BADGE_MODE
              if (schemeField.b == 8) {
                // badgeMode receives whatever BadgeMode.findByValue returns for the int read here.
                struct.badgeMode = BadgeMode.findByValue(iprot.t());
                struct.setBadgeModeIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            default:
              k.a(iprot, schemeField.b);
          }
          // iprot.j runs after every field, whether it was assigned or passed to k.a.
          iprot.j();
        }
        iprot.h();
        // Validation runs only after the whole struct is read, so a read can assign fields and
        // then fail here, with those fields still in place.
        struct.validate();
      }

      /**
       * Validates first, so nothing is written for a struct that fails validate. Only non-null
       * fields are then written, in id order 1, 2, 3.
       */
      public void write(h oprot, get_badge_counts_args struct) throws lsdkb.lsdka.lsdka.g {
        struct.validate();

        oprot.a(STRUCT_DESC);
        if (struct.request != null) {
          oprot.a(REQUEST_FIELD_DESC);
          struct.request.b(oprot);
          oprot.b();
        }
        if (struct.messagingVersions != null) {
          oprot.a(MESSAGING_VERSIONS_FIELD_DESC);
          {
            // The set header carries element byte 8 and the size. Elements follow in HashSet
            // iteration order, which need not match the order they were added.
            oprot.a(new l((byte) 8, struct.messagingVersions.size()));
            for (int version : struct.messagingVersions)
            {
              oprot.a(version);
            }
            oprot.f();
          }
          oprot.b();
        }
        if (struct.badgeMode != null) {
          oprot.a(BADGE_MODE_FIELD_DESC);
          // The mode goes out as its getValue int, the same kind of value the reader hands to
          // findByValue.
          oprot.a(struct.badgeMode.getValue());
          oprot.b();
        }
        // After the fields come oprot.c and then oprot.a. A struct with all three fields null
        // still produces the STRUCT_DESC call and these two calls.
        oprot.c();
        oprot.a();
      }

      // the generic scheme entry points: a writes, b reads
      @Override
      public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        write(oprot, (get_badge_counts_args) struct);
      }

      @Override
      public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        read(iprot, (get_badge_counts_args) struct);
      }

    }

    /**
     * Each call to b returns a new tuple scheme, which keeps no fields of its own.
     */
    private static class get_badge_counts_argsTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_badge_counts_argsTupleScheme b() {
        return new get_badge_counts_argsTupleScheme();
      }
    }

    /**
     * Compact scheme: a BitSet of presence flags goes first, then the values of the set fields
     * only, with no names, ids or element bytes. Reader and writer must agree on bit positions and
     * field order.
     */
    private static class get_badge_counts_argsTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<get_badge_counts_args> {

      /**
       * The cast requires the protocol to be an n, since the generic entry point receives an h.
       * Unlike the field-by-field scheme, neither tuple method calls validate.
       */
      @Override
      public void a(h prot, get_badge_counts_args struct) throws lsdkb.lsdka.lsdka.g {
        n oprot = (n) prot;
        // Bit 0 stands for request, bit 1 for messagingVersions and bit 2 for badgeMode; with only
        // badgeMode set, the flags are {2}.
        BitSet optionals = new BitSet();
        if (struct.isSetRequest()) {
          optionals.set(0);
        }
        if (struct.isSetMessagingVersions()) {
          optionals.set(1);
        }
        if (struct.isSetBadgeMode()) {
          optionals.set(2);
        }
        // The flags are written with width 3, the same width the reader passes to iprot.b.
        oprot.a(optionals, 3);
        if (struct.isSetRequest()) {
          struct.request.b(oprot);
        }
        if (struct.isSetMessagingVersions()) {
          {
            // Only the count precedes the elements here; the reader supplies element byte 8
            // itself.
            oprot.a(struct.messagingVersions.size());
            for (int version : struct.messagingVersions)
            {
              oprot.a(version);
            }
          }
        }
        if (struct.isSetBadgeMode()) {
          oprot.a(struct.badgeMode.getValue());
        }
      }

      /**
       * Reads in the writer's order: request, then the set, then the mode, each only when its bit
       * is set. Fields whose bit is clear are left as they were, not cleared.
       */
      @Override
      public void b(h prot, get_badge_counts_args struct) throws lsdkb.lsdka.lsdka.g {
        n iprot = (n) prot;
        // For flags {1, 2} followed by a count of 1, the element 7 and a mode int, this yields
        // messagingVersions {7} and the mode, and leaves request untouched.
        BitSet incoming = iprot.b(3);
        if (incoming.get(0)) {
          struct.request = new BadgeRequest();
          struct.request.a(iprot);
          struct.setRequestIsSet(true);
        }
        if (incoming.get(1)) {
          {
            // The set header is built locally from the count read here, because the tuple form
            // carries no element byte.
            l set = new l((byte) 8, iprot.t());
            struct.messagingVersions = new HashSet<Integer>(2*set.b);
            for (int i = 0; i < set.b; ++i)
            {
              int element;
              element = iprot.t();
              struct.messagingVersions.add(element);
            }
          }
          struct.setMessagingVersionsIsSet(true);
        }
        if (incoming.get(2)) {
          struct.badgeMode = BadgeMode.findByValue(iprot.t());
          struct.setBadgeModeIsSet(true);
        }
      }
    }

  }

  /**
   * Carries the outcome of get_badge_counts: an int-to-int map under id 0 and a BadgingException
   * under id 1. The two fields are independent, so the writers send whichever are non-null, and a
   * struct may carry both, one or neither.
   */
  public static class get_badge_counts_result implements Serializable, Cloneable, Comparable<get_badge_counts_result>, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("get_badge_counts_result");

    /**
     * success uses id 0, unlike the args fields, which start at 1; the reader's case 0 and
     * findByThriftId rely on that id.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d SUCCESS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("success", (byte) 13, (short)0);
    private static final lsdkb.lsdka.lsdka.lsdkb.d EX_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("ex", (byte) 12, (short)1);

    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEMES = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();

    /**
     * Read into a HashMap, so a repeated key on the wire keeps its last value: entries 1→5 then
     * 1→9 read as {1=9}.
     */
    public Map<Integer, Integer> success;
    public BadgingException ex;

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields {
      /**
       * Ids 0 and 1 here must equal the ids in SUCCESS_FIELD_DESC and EX_FIELD_DESC.
       */
      SUCCESS((short)0, "success"),
      EX((short)1, "ex");

      /**
       * Keyed by wire name, so findByName("ex") gives EX and any other unlisted name gives null.
       */
      private static final Map<String, _Fields> BY_NAME = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          BY_NAME.put(field.getFieldName(), field);
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, or null if its not found.
       */
      public static _Fields findByThriftId(int fieldId) {
        // Only 0 and 1 resolve; 2 or any other id gives null.
        switch(fieldId) {
          case 0: // SUCCESS
            return SUCCESS;
          case 1: // EX
            return EX;
          default:
            return null;
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, throwing an exception
       * if it is not found.
       */
      public static _Fields findByThriftIdOrThrow(int fieldId) {
        _Fields fields = findByThriftId(fieldId);
        // Turns a null lookup into an IllegalArgumentException naming the id, for example "Field 2
        // doesn't exist!".
        if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
        return fields;
      }

      /**
       * Find the _Fields constant that matches name, or null if its not found.
       */
      public static _Fields findByName(String name) {
        return BY_NAME.get(name);
      }

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      public short getThriftFieldId() {
        return _thriftId;
      }

      public String getFieldName() {
        return _fieldName;
      }
    }

    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
    static {
      // Registers factories for the same two scheme kinds as the args struct, each building a
      // scheme for this struct.
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new get_badge_counts_resultStandardSchemeFactory());
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new get_badge_counts_resultTupleSchemeFactory());
      Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
      // A map entry lists container code 13 and then the key and value codes, both 8, which match
      // the header the writer builds.
      tmpMap.put(_Fields.SUCCESS, new lsdkb.lsdka.lsdka.lsdka.b("success", (byte) 3, 
          new e((byte) 13, 
              new lsdkb.lsdka.lsdka.lsdka.c((byte) 8), 
              new lsdkb.lsdka.lsdka.lsdka.c((byte) 8))));
      // ex is described by the bare code 12, without naming BadgingException, whereas the args
      // entries name their class.
      tmpMap.put(_Fields.EX, new lsdkb.lsdka.lsdka.lsdka.b("ex", (byte) 3, 
          new lsdkb.lsdka.lsdka.lsdka.c((byte) 12)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      lsdkb.lsdka.lsdka.lsdka.b.a(get_badge_counts_result.class, metaDataMap);
    }

    /** Returns true if field success is set (has been assigned a value) and false otherwise */
    public boolean isSetSuccess() {
      return this.success != null;
    }

    /**
     * A false argument nulls success; true changes nothing, since presence is only non-null.
     */
    public void setSuccessIsSet(boolean __value) {
      if (!__value) {
        this.success = null;
      }
    }

    /** Returns true if field ex is set (has been assigned a value) and false otherwise */
    public boolean isSetEx() {
      return this.ex != null;
    }

    public void setExIsSet(boolean __value) {
      if (!__value) {
        this.ex = null;
      }
    }

    /**
     * Null and every type other than get_badge_counts_result give false; everything else is
     * decided by isEqualTo.
     */
    @Override
    public boolean equals(Object that) {
      if (that == null)
        return false;
      if (that instanceof get_badge_counts_result)
        return this.isEqualTo((get_badge_counts_result)that);
      return false;
    }

    /**
     * success is compared with Map.equals, which ignores entry order; ex is compared through
     * BadgingException.isEqualTo. A side where both are unset matches.
     */
    public boolean isEqualTo(get_badge_counts_result that) {
      if (that == null)
        return false;

      boolean this_present_success = true && this.isSetSuccess();
      boolean that_present_success = true && that.isSetSuccess();
      if (this_present_success || that_present_success) {
        if (!(this_present_success && that_present_success))
          return false;
        if (!this.success.equals(that.success))
          return false;
      }

      boolean this_present_ex = true && this.isSetEx();
      boolean that_present_ex = true && that.isSetEx();
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!this.ex.isEqualTo(that.ex))
          return false;
      }

      return true;
    }

    /**
     * Returns 0 for every instance, which keeps equal structs at equal hash codes whatever they
     * hold.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Follows the same order as the args struct: class name, then presence with unset first, then
     * value, with success compared before ex.
     */
    public int compareTo(get_badge_counts_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      lastComparison = Boolean.valueOf(isSetSuccess()).compareTo(other.isSetSuccess());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetSuccess()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.success, other.success);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetEx()).compareTo(other.isSetEx());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetEx()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.ex, other.ex);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      return 0;
    }

    /**
     * Reads through the scheme chosen by the protocol's B() key, as the args structs do; only the
     * two registered keys find a factory.
     */
    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(iprot.B()).b().b(iprot, this);
    }

    /**
     * Writes through the same lookup as a, using the scheme's a entry point.
     */
    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
      // Prints the map in HashMap form with null for either unset field; a result holding {1=4}
      // and no exception prints get_badge_counts_result(success:{1=4}, ex:null).
      StringBuilder sb = new StringBuilder("get_badge_counts_result(");
      boolean first = true;

      sb.append("success:");
      if (this.success == null) {
        sb.append("null");
      } else {
        sb.append(this.success);
      }
      first = false;
      if (!first) sb.append(", ");
      sb.append("ex:");
      if (this.ex == null) {
        sb.append("null");
      } else {
        sb.append(this.ex);
      }
      first = false;
      sb.append(")");
      return sb.toString();
    }

    /**
     * Empty: neither field is checked, so the standard scheme's calls to validate always succeed
     * for this struct.
     */
    public void validate() throws lsdkb.lsdka.lsdka.g {
    }

    /**
     * Serialization hook that writes through b, rethrowing protocol exceptions as IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      try {
        b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Deserialization hook that reads through a into fields that start out null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
        a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Each call to b returns a new scheme, which keeps no fields.
     */
    private static class get_badge_counts_resultStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_badge_counts_resultStandardScheme b() {
        return new get_badge_counts_resultStandardScheme();
      }
    }

    /**
     * Field-by-field scheme for the result: success is tagged with id 0 and ex with id 1, and the
     * reader stops at a descriptor whose b is 0.
     */
    private static class get_badge_counts_resultStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

      public void read(h iprot, get_badge_counts_result struct) throws lsdkb.lsdka.lsdka.g {
        lsdkb.lsdka.lsdka.lsdkb.d schemeField;
        iprot.g();
        while (true)
        {
          schemeField = iprot.i();
          if (schemeField.b == 0) { 
            break;
          }
          switch (schemeField.c) {
            // Ids 0 and 1 here match SUCCESS_FIELD_DESC and EX_FIELD_DESC; a map sent under any
            // byte other than 13 goes to k.a.
            case 0: // SUCCESS
              if (schemeField.b == 13) {
                {
                  // map.c is the entry count from the header, and the map is sized at twice that,
                  // so 3 entries give a capacity of 6.
                  lsdkb.lsdka.lsdka.lsdkb.g map = iprot.k();
                  struct.success = new HashMap<Integer, Integer>(2*map.c);
                  for (int i = 0; i < map.c; ++i)
                  {
                    int key;
                    int value;
                    // For each entry the key is read before the value, the order in which the
                    // writer emits them.
                    key = iprot.t();
                    value = iprot.t();
                    struct.success.put(key, value);
                  }
                  // iprot.l follows the last entry, much as iprot.p follows the last set element
                  // in the args reader.
                  iprot.l();
                }
                struct.setSuccessIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            case 1: // EX
              if (schemeField.b == 12) {
                // A new BadgingException reads its own fields from the current position and
                // replaces any earlier ex.
                struct.ex = new BadgingException();
                struct.ex.a(iprot);
                struct.setExIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            default:
              k.a(iprot, schemeField.b);
          }
          iprot.j();
        }
        iprot.h();
        struct.validate();
      }

      /**
       * Writes success before ex. With both null, only the struct name and the two closing calls
       * are produced.
       */
      public void write(h oprot, get_badge_counts_result struct) throws lsdkb.lsdka.lsdka.g {
        struct.validate();

        oprot.a(STRUCT_DESC);
        if (struct.success != null) {
          oprot.a(SUCCESS_FIELD_DESC);
          {
            // Header codes 8 and 8 match the key and value codes in metaDataMap. Entries follow in
            // HashMap iteration order, and the size is taken before the loop.
            oprot.a(new lsdkb.lsdka.lsdka.lsdkb.g((byte) 8, (byte) 8, struct.success.size()));
            for (Map.Entry<Integer, Integer> entry : struct.success.entrySet())
            {
              // intValue unboxes each key and value, so a null key or value in the map throws
              // NullPointerException here.
              oprot.a(entry.getKey().intValue());
              oprot.a(entry.getValue().intValue());
            }
            // oprot.d follows the entries, and oprot.b then ends the field.
            oprot.d();
          }
          oprot.b();
        }
        if (struct.ex != null) {
          oprot.a(EX_FIELD_DESC);
          struct.ex.b(oprot);
          oprot.b();
        }
        oprot.c();
        oprot.a();
      }

      // the generic scheme entry points: a writes, b reads
      @Override
      public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        write(oprot, (get_badge_counts_result) struct);
      }

      @Override
      public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        read(iprot, (get_badge_counts_result) struct);
      }

    }

    /**
     * Each call to b returns a new tuple scheme for the result.
     */
    private static class get_badge_counts_resultTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_badge_counts_resultTupleScheme b() {
        return new get_badge_counts_resultTupleScheme();
      }
    }

    /**
     * Compact form of the result: presence flags of width 2, then the map and the exception in
     * that order.
     */
    private static class get_badge_counts_resultTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<get_badge_counts_result> {

      /**
       * Bit 0 stands for success and bit 1 for ex. With only ex set, the flags are {1}, followed
       * by nothing but the exception's own output.
       */
      @Override
      public void a(h prot, get_badge_counts_result struct) throws lsdkb.lsdka.lsdka.g {
        n oprot = (n) prot;
        BitSet optionals = new BitSet();
        if (struct.isSetSuccess()) {
          optionals.set(0);
        }
        if (struct.isSetEx()) {
          optionals.set(1);
        }
        oprot.a(optionals, 2);
        if (struct.isSetSuccess()) {
          {
            // Only the entry count precedes the pairs; the reader supplies codes 8 and 8 itself.
            oprot.a(struct.success.size());
            for (Map.Entry<Integer, Integer> entry : struct.success.entrySet())
            {
              oprot.a(entry.getKey().intValue());
              oprot.a(entry.getValue().intValue());
            }
          }
        }
        if (struct.isSetEx()) {
          struct.ex.b(oprot);
        }
      }

      /**
       * Consumes exactly what the writer sent: the width-2 flags, then the map if bit 0 is set,
       * then the exception if bit 1 is set. Fields whose bit is clear keep their current value.
       */
      @Override
      public void b(h prot, get_badge_counts_result struct) throws lsdkb.lsdka.lsdka.g {
        n iprot = (n) prot;
        BitSet incoming = iprot.b(2);
        if (incoming.get(0)) {
          {
            // With a count of 2 and the pairs (1, 4) and (2, 0), success becomes {1=4, 2=0}.
            lsdkb.lsdka.lsdka.lsdkb.g map = new lsdkb.lsdka.lsdka.lsdkb.g((byte) 8, (byte) 8, iprot.t());
            struct.success = new HashMap<Integer, Integer>(2*map.c);
            for (int i = 0; i < map.c; ++i)
            {
              int key;
              int value;
              key = iprot.t();
              value = iprot.t();
              struct.success.put(key, value);
            }
          }
          struct.setSuccessIsSet(true);
        }
        if (incoming.get(1)) {
          struct.ex = new BadgingException();
          struct.ex.a(iprot);
          struct.setExIsSet(true);
        }
      }
    }

  }

  /**
   * Carries the single input of get_partial_sync_hints, a PartialSyncHintsRequest under id 1,
   * which is unset while null.
   */
  public static class get_partial_sync_hints_args implements Serializable, Cloneable, Comparable<get_partial_sync_hints_args>, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("get_partial_sync_hints_args");

    /**
     * Id 1 and byte 12 must match the reader's case 1 and its check before it builds a
     * PartialSyncHintsRequest.
     */
    private static final lsdkb.lsdka.lsdka.lsdkb.d REQUEST_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("request", (byte) 12, (short)1);

    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEMES = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();

    public PartialSyncHintsRequest request;

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields {
      /**
       * Sole constant; its id and name must equal REQUEST_FIELD_DESC.
       */
      REQUEST((short)1, "request");

      private static final Map<String, _Fields> BY_NAME = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          BY_NAME.put(field.getFieldName(), field);
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, or null if its not found.
       */
      public static _Fields findByThriftId(int fieldId) {
        // Only id 1 resolves; every other id gives null.
        switch(fieldId) {
          case 1: // REQUEST
            return REQUEST;
          default:
            return null;
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, throwing an exception
       * if it is not found.
       */
      public static _Fields findByThriftIdOrThrow(int fieldId) {
        _Fields fields = findByThriftId(fieldId);
        if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
        return fields;
      }

      /**
       * Find the _Fields constant that matches name, or null if its not found.
       */
      public static _Fields findByName(String name) {
        return BY_NAME.get(name);
      }

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      public short getThriftFieldId() {
        return _thriftId;
      }

      public String getFieldName() {
        return _fieldName;
      }
    }

    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
    static {
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new get_partial_sync_hints_argsStandardSchemeFactory());
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new get_partial_sync_hints_argsTupleSchemeFactory());
      Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
      // The entry names PartialSyncHintsRequest with code 12, the code the reader checks before
      // building one.
      tmpMap.put(_Fields.REQUEST, new lsdkb.lsdka.lsdka.lsdka.b("request", (byte) 3, 
          new g((byte) 12, PartialSyncHintsRequest.class)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      lsdkb.lsdka.lsdka.lsdka.b.a(get_partial_sync_hints_args.class, metaDataMap);
    }

    /** Returns true if field request is set (has been assigned a value) and false otherwise */
    public boolean isSetRequest() {
      return this.request != null;
    }

    /**
     * A false argument clears request; true has no effect.
     */
    public void setRequestIsSet(boolean __value) {
      if (!__value) {
        this.request = null;
      }
    }

    /**
     * Null and every other type give false; the comparison itself is in isEqualTo.
     */
    @Override
    public boolean equals(Object that) {
      if (that == null)
        return false;
      if (that instanceof get_partial_sync_hints_args)
        return this.isEqualTo((get_partial_sync_hints_args)that);
      return false;
    }

    /**
     * Compares the request through PartialSyncHintsRequest.isEqualTo; two structs with request
     * unset are equal.
     */
    public boolean isEqualTo(get_partial_sync_hints_args that) {
      if (that == null)
        return false;

      boolean this_present_request = true && this.isSetRequest();
      boolean that_present_request = true && that.isSetRequest();
      if (this_present_request || that_present_request) {
        if (!(this_present_request && that_present_request))
          return false;
        if (!this.request.isEqualTo(that.request))
          return false;
      }

      return true;
    }

    /**
     * A constant 0 hash for every instance, consistent with isEqualTo whatever request holds.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Class name first, then presence of request with unset first, then the requests themselves.
     */
    public int compareTo(get_partial_sync_hints_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      lastComparison = Boolean.valueOf(isSetRequest()).compareTo(other.isSetRequest());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetRequest()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.request, other.request);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      return 0;
    }

    /**
     * Reads through the scheme picked by the protocol's B() key.
     */
    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(iprot.B()).b().b(iprot, this);
    }

    /**
     * Writes through the scheme picked by the protocol's B() key.
     */
    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
      // Yields get_partial_sync_hints_args(request:null) when unset, and otherwise the request's
      // own toString inside the parentheses.
      StringBuilder sb = new StringBuilder("get_partial_sync_hints_args(");
      boolean first = true;

      sb.append("request:");
      if (this.request == null) {
        sb.append("null");
      } else {
        sb.append(this.request);
      }
      first = false;
      sb.append(")");
      return sb.toString();
    }

    /**
     * Delegates to the request's validate only when a request is present.
     */
    public void validate() throws lsdkb.lsdka.lsdka.g {
      if (request != null) {
        request.validate();
      }
    }

    /**
     * Serialization hook that writes through b and rethrows protocol exceptions as IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      try {
        b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Deserialization hook that reads through a and rethrows protocol exceptions as IOException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
        a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Each call to b returns a new scheme.
     */
    private static class get_partial_sync_hints_argsStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_partial_sync_hints_argsStandardScheme b() {
        return new get_partial_sync_hints_argsStandardScheme();
      }
    }

    /**
     * Field-by-field scheme with a single field; the loop still runs until a descriptor whose b is
     * 0, so extra fields are passed to k.a.
     */
    private static class get_partial_sync_hints_argsStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

      public void read(h iprot, get_partial_sync_hints_args struct) throws lsdkb.lsdka.lsdka.g {
        lsdkb.lsdka.lsdka.lsdkb.d schemeField;
        iprot.g();
        while (true)
        {
          schemeField = iprot.i();
          if (schemeField.b == 0) { 
            break;
          }
          switch (schemeField.c) {
            case 1: // REQUEST
              // Only byte 12 under id 1 builds a PartialSyncHintsRequest; any other byte or id
              // goes to k.a.
              if (schemeField.b == 12) {
                struct.request = new PartialSyncHintsRequest();
                struct.request.a(iprot);
                struct.setRequestIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            default:
              k.a(iprot, schemeField.b);
          }
          iprot.j();
        }
        iprot.h();
        struct.validate();
      }

      /**
       * Validates, then writes request only when it is non-null. With request null, the output is
       * just STRUCT_DESC and the closing calls.
       */
      public void write(h oprot, get_partial_sync_hints_args struct) throws lsdkb.lsdka.lsdka.g {
        struct.validate();

        oprot.a(STRUCT_DESC);
        if (struct.request != null) {
          oprot.a(REQUEST_FIELD_DESC);
          struct.request.b(oprot);
          oprot.b();
        }
        oprot.c();
        oprot.a();
      }

      // the generic scheme entry points: a writes, b reads
      @Override
      public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        write(oprot, (get_partial_sync_hints_args) struct);
      }

      @Override
      public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        read(iprot, (get_partial_sync_hints_args) struct);
      }

    }

    /**
     * Each call to b returns a new tuple scheme.
     */
    private static class get_partial_sync_hints_argsTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_partial_sync_hints_argsTupleScheme b() {
        return new get_partial_sync_hints_argsTupleScheme();
      }
    }

    /**
     * One-bit flags: when bit 0 is set, the request's own output follows.
     */
    private static class get_partial_sync_hints_argsTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<get_partial_sync_hints_args> {

      @Override
      public void a(h prot, get_partial_sync_hints_args struct) throws lsdkb.lsdka.lsdka.g {
        n oprot = (n) prot;
        BitSet optionals = new BitSet();
        if (struct.isSetRequest()) {
          optionals.set(0);
        }
        oprot.a(optionals, 1);
        if (struct.isSetRequest()) {
          struct.request.b(oprot);
        }
      }

      /**
       * Reads a width-1 flag set. When bit 0 is clear, nothing else is read and request keeps its
       * current value.
       */
      @Override
      public void b(h prot, get_partial_sync_hints_args struct) throws lsdkb.lsdka.lsdka.g {
        n iprot = (n) prot;
        BitSet incoming = iprot.b(1);
        if (incoming.get(0)) {
          struct.request = new PartialSyncHintsRequest();
          struct.request.a(iprot);
          struct.setRequestIsSet(true);
        }
      }
    }

  }

  /**
   * Carries the outcome of get_partial_sync_hints: a map from ByteBuffer keys to PartialSyncHints
   * under id 0 and a BadgingException under id 1. Each is written only when non-null.
   */
  public static class get_partial_sync_hints_result implements Serializable, Cloneable, Comparable<get_partial_sync_hints_result>, lsdkb.lsdka.lsdka.c {
    private static final m STRUCT_DESC = new m("get_partial_sync_hints_result");

    private static final lsdkb.lsdka.lsdka.lsdkb.d SUCCESS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("success", (byte) 13, (short)0);
    private static final lsdkb.lsdka.lsdka.lsdkb.d EX_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("ex", (byte) 12, (short)1);

    private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEMES = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();

    /**
     * HashMap keys are ByteBuffers, which compare and hash by their remaining bytes. Two buffers
     * with the same remaining content are therefore one key, and moving a stored key's position
     * changes its hash.
     */
    public Map<ByteBuffer,PartialSyncHints> success;
    public BadgingException ex;

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields {
      /**
       * Ids 0 and 1 here must equal the ids in the two descriptors above.
       */
      SUCCESS((short)0, "success"),
      EX((short)1, "ex");

      private static final Map<String, _Fields> BY_NAME = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          BY_NAME.put(field.getFieldName(), field);
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, or null if its not found.
       */
      public static _Fields findByThriftId(int fieldId) {
        // Only 0 and 1 resolve; any other id gives null.
        switch(fieldId) {
          case 0: // SUCCESS
            return SUCCESS;
          case 1: // EX
            return EX;
          default:
            return null;
        }
      }

      /**
       * Find the _Fields constant that matches fieldId, throwing an exception
       * if it is not found.
       */
      public static _Fields findByThriftIdOrThrow(int fieldId) {
        _Fields fields = findByThriftId(fieldId);
        if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
        return fields;
      }

      /**
       * Find the _Fields constant that matches name, or null if its not found.
       */
      public static _Fields findByName(String name) {
        return BY_NAME.get(name);
      }

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      public short getThriftFieldId() {
        return _thriftId;
      }

      public String getFieldName() {
        return _fieldName;
      }
    }

    public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
    static {
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new get_partial_sync_hints_resultStandardSchemeFactory());
      SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new get_partial_sync_hints_resultTupleSchemeFactory());
      Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
      // Keys are described with code 11 and the label "UUID", and values with code 12 and
      // PartialSyncHints. The writer's header uses the same 11 and 12.
      tmpMap.put(_Fields.SUCCESS, new lsdkb.lsdka.lsdka.lsdka.b("success", (byte) 3, 
          new e((byte) 13, 
              new lsdkb.lsdka.lsdka.lsdka.c((byte) 11, "UUID"), 
              new g((byte) 12, PartialSyncHints.class))));
      // ex is described by the bare code 12, as in the badge counts result.
      tmpMap.put(_Fields.EX, new lsdkb.lsdka.lsdka.lsdka.b("ex", (byte) 3, 
          new lsdkb.lsdka.lsdka.lsdka.c((byte) 12)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      lsdkb.lsdka.lsdka.lsdka.b.a(get_partial_sync_hints_result.class, metaDataMap);
    }

    /** Returns true if field success is set (has been assigned a value) and false otherwise */
    public boolean isSetSuccess() {
      return this.success != null;
    }

    /**
     * A false argument nulls success; true has no effect.
     */
    public void setSuccessIsSet(boolean __value) {
      if (!__value) {
        this.success = null;
      }
    }

    /** Returns true if field ex is set (has been assigned a value) and false otherwise */
    public boolean isSetEx() {
      return this.ex != null;
    }

    public void setExIsSet(boolean __value) {
      if (!__value) {
        this.ex = null;
      }
    }

    @Override
    public boolean equals(Object that) {
      if (that == null)
        return false;
      if (that instanceof get_partial_sync_hints_result)
        return this.isEqualTo((get_partial_sync_hints_result)that);
      return false;
    }

    /**
     * success uses Map.equals, which matches ByteBuffer keys by content and compares each value
     * through its equals method. ex uses BadgingException.isEqualTo.
     */
    public boolean isEqualTo(get_partial_sync_hints_result that) {
      if (that == null)
        return false;

      boolean this_present_success = true && this.isSetSuccess();
      boolean that_present_success = true && that.isSetSuccess();
      if (this_present_success || that_present_success) {
        if (!(this_present_success && that_present_success))
          return false;
        if (!this.success.equals(that.success))
          return false;
      }

      boolean this_present_ex = true && this.isSetEx();
      boolean that_present_ex = true && that.isSetEx();
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!this.ex.isEqualTo(that.ex))
          return false;
      }

      return true;
    }

    /**
     * Every instance returns 0, so isEqualTo-equal results share a hash code.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Class name, then presence with unset first, then values, with success compared before ex.
     */
    public int compareTo(get_partial_sync_hints_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      lastComparison = Boolean.valueOf(isSetSuccess()).compareTo(other.isSetSuccess());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetSuccess()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.success, other.success);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetEx()).compareTo(other.isSetEx());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetEx()) {
        lastComparison = lsdkb.lsdka.lsdka.d.a(this.ex, other.ex);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      return 0;
    }

    /**
     * Reads through the scheme picked by the protocol's B() key.
     */
    @Override
    public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(iprot.B()).b().b(iprot, this);
    }

    /**
     * Writes through the scheme picked by the protocol's B() key.
     */
    @Override
    public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
      SCHEMES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
      // ByteBuffer keys print through ByteBuffer.toString, which shows position, limit and
      // capacity rather than the bytes.
      StringBuilder sb = new StringBuilder("get_partial_sync_hints_result(");
      boolean first = true;

      sb.append("success:");
      if (this.success == null) {
        sb.append("null");
      } else {
        sb.append(this.success);
      }
      first = false;
      if (!first) sb.append(", ");
      sb.append("ex:");
      if (this.ex == null) {
        sb.append("null");
      } else {
        sb.append(this.ex);
      }
      first = false;
      sb.append(")");
      return sb.toString();
    }

    /**
     * Empty: neither field is checked, so any mix of set and unset fields passes.
     */
    public void validate() throws lsdkb.lsdka.lsdka.g {
    }

    /**
     * Serialization hook that writes through b and rethrows protocol exceptions as IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      try {
        b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    /**
     * Deserialization hook that reads through a and rethrows protocol exceptions as IOException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
        a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
      } catch (lsdkb.lsdka.lsdka.g te) {
        throw new IOException(te);
      }
    }

    private static class get_partial_sync_hints_resultStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_partial_sync_hints_resultStandardScheme b() {
        return new get_partial_sync_hints_resultStandardScheme();
      }
    }

    /**
     * Field-by-field scheme for the result, with the same loop, ids and use of k.a as the badge
     * counts result.
     */
    private static class get_partial_sync_hints_resultStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

      public void read(h iprot, get_partial_sync_hints_result struct) throws lsdkb.lsdka.lsdka.g {
        lsdkb.lsdka.lsdka.lsdkb.d schemeField;
        iprot.g();
        while (true)
        {
          schemeField = iprot.i();
          if (schemeField.b == 0) { 
            break;
          }
          switch (schemeField.c) {
            case 0: // SUCCESS
              if (schemeField.b == 13) {
                {
                  // Each entry is a ByteBuffer key from iprot.x followed by a PartialSyncHints
                  // that reads itself; a count of 2 sizes the map at 4.
                  lsdkb.lsdka.lsdka.lsdkb.g map = iprot.k();
                  struct.success = new HashMap<ByteBuffer,PartialSyncHints>(2*map.c);
                  for (int i = 0; i < map.c; ++i)
                  {
                    ByteBuffer key;
                    PartialSyncHints value;
                    // The key is read first and the value second, matching the writer's order.
                    key = iprot.x();
                    value = new PartialSyncHints();
                    value.a(iprot);
                    struct.success.put(key, value);
                  }
                  iprot.l();
                }
                struct.setSuccessIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            case 1: // EX
              if (schemeField.b == 12) {
                struct.ex = new BadgingException();
                struct.ex.a(iprot);
                struct.setExIsSet(true);
              } else { 
                k.a(iprot, schemeField.b);
              }
              break;
            default:
              k.a(iprot, schemeField.b);
          }
          iprot.j();
        }
        iprot.h();
        struct.validate();
      }

      /**
       * Validates, then writes success before ex, each only when non-null.
       */
      public void write(h oprot, get_partial_sync_hints_result struct) throws lsdkb.lsdka.lsdka.g {
        struct.validate();

        oprot.a(STRUCT_DESC);
        if (struct.success != null) {
          oprot.a(SUCCESS_FIELD_DESC);
          {
            // Header codes 11 and 12 match metaDataMap. Each key goes through oprot.a and each
            // value through its own b, in HashMap iteration order.
            oprot.a(new lsdkb.lsdka.lsdka.lsdkb.g((byte) 11, (byte) 12, struct.success.size()));
            for (Map.Entry<ByteBuffer, PartialSyncHints> entry : struct.success.entrySet())
            {
              oprot.a(entry.getKey());
              entry.getValue().b(oprot);
            }
            oprot.d();
          }
          oprot.b();
        }
        if (struct.ex != null) {
          oprot.a(EX_FIELD_DESC);
          struct.ex.b(oprot);
          oprot.b();
        }
        oprot.c();
        oprot.a();
      }

      // the generic scheme entry points: a writes, b reads
      @Override
      public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        write(oprot, (get_partial_sync_hints_result) struct);
      }

      @Override
      public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
        read(iprot, (get_partial_sync_hints_result) struct);
      }

    }

    /**
     * Each call to b returns a new tuple scheme.
     */
    private static class get_partial_sync_hints_resultTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
      public get_partial_sync_hints_resultTupleScheme b() {
        return new get_partial_sync_hints_resultTupleScheme();
      }
    }

    /**
     * Compact form: width-2 presence flags, then the map and the exception, each only when set.
     */
    private static class get_partial_sync_hints_resultTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<get_partial_sync_hints_result> {

      /**
       * Bit 0 stands for success and bit 1 for ex; only the entry count precedes the pairs, with
       * no key or value codes.
       */
      @Override
      public void a(h prot, get_partial_sync_hints_result struct) throws lsdkb.lsdka.lsdka.g {
        n oprot = (n) prot;
        BitSet optionals = new BitSet();
        if (struct.isSetSuccess()) {
          optionals.set(0);
        }
        if (struct.isSetEx()) {
          optionals.set(1);
        }
        oprot.a(optionals, 2);
        if (struct.isSetSuccess()) {
          {
            oprot.a(struct.success.size());
            for (Map.Entry<ByteBuffer, PartialSyncHints> entry : struct.success.entrySet())
            {
              oprot.a(entry.getKey());
              entry.getValue().b(oprot);
            }
          }
        }
        if (struct.isSetEx()) {
          struct.ex.b(oprot);
        }
      }

      /**
       * Reads the width-2 flags and then, in order, the map and the exception. Fields whose bit is
       * clear keep their current value.
       */
      @Override
      public void b(h prot, get_partial_sync_hints_result struct) throws lsdkb.lsdka.lsdka.g {
        n iprot = (n) prot;
        BitSet incoming = iprot.b(2);
        if (incoming.get(0)) {
          {
            // The header is rebuilt locally with codes 11 and 12 and the count read here; with a
            // count of 1, a single key and PartialSyncHints value follow.
            lsdkb.lsdka.lsdka.lsdkb.g map = new lsdkb.lsdka.lsdka.lsdkb.g((byte) 11, (byte) 12, iprot.t());
            struct.success = new HashMap<ByteBuffer,PartialSyncHints>(2*map.c);
            for (int i = 0; i < map.c; ++i)
            {
              ByteBuffer key;
              PartialSyncHints value;
              key = iprot.x();
              value = new PartialSyncHints();
              value.a(iprot);
              struct.success.put(key, value);
            }
          }
          struct.setSuccessIsSet(true);
        }
        if (incoming.get(1)) {
          struct.ex = new BadgingException();
          struct.ex.a(iprot);
          struct.setExIsSet(true);
        }
      }
    }

  }

}

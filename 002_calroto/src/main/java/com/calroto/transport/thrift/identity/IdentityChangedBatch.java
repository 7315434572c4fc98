/*
 * Holds one batch of identity changes: an app id, a list of follower ids and an IdentityPatch, all
 * kept as public fields and all required. Reading and writing go through a static SCHEMES map
 * keyed by the scheme class a protocol reports, which picks either a field-by-field StandardScheme
 * or a TupleScheme. The standard path validates before writing and after reading, so a struct
 * missing any field is rejected on that path. Java serialization is routed through the same b and
 * a methods, and equality and ordering compare the three fields in id order, keeping an unset
 * field apart from a set one.
 */
package com.calroto.transport.thrift.identity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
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

/**
 * Implements the raw Comparable, so compareTo accepts any Object and casts it, throwing
 * ClassCastException for anything that is not an IdentityChangedBatch.
 */
public class IdentityChangedBatch implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
  private static final m STRUCT_DESC = new m("IdentityChangedBatch");

  /**
   * Each descriptor pairs a wire name with a type code and a field id; readStruct checks incoming
   * fields against these same ids and type codes, so changing one here without the other breaks
   * decoding.
   */
  private static final lsdkb.lsdka.lsdka.lsdkb.d APP_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("app_id", (byte)11, (short)1);
  private static final lsdkb.lsdka.lsdka.lsdkb.d FOLLOWERS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("followers", (byte)15, (short)2);
  private static final lsdkb.lsdka.lsdka.lsdkb.d PATCH_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("patch", (byte)12, (short)3);

  /**
   * Filled by the static block near the end of the class; a and b look up the factory by the class
   * the protocol's B() returns, so a protocol reporting any other class finds no entry.
   */
  private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> SCHEMES = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();

  /**
   * A null reference counts as unset; the isSet and setIsSet methods below read and clear these
   * references rather than keeping separate flags.
   */
  public ByteBuffer appId; // required
  public List<ByteBuffer> followers; // required
  public IdentityPatch patch; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields {
    APP_ID((short)1, "app_id"),
    FOLLOWERS((short)2, "followers"),
    PATCH((short)3, "patch");

    /**
     * Filled once in the static block from every constant, keyed by wire name, so findByName maps
     * "followers" to FOLLOWERS and any unknown name to null.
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
      // Ids outside 1 to 3 return null; findByThriftIdOrThrow turns that null into an
      // IllegalArgumentException.
      switch(fieldId) {
        case 1: // APP_ID
          return APP_ID;
        case 2: // FOLLOWERS
          return FOLLOWERS;
        case 3: // PATCH
          return PATCH;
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

    private final short thriftId;
    private final String fieldName;

    _Fields(short thriftId, String fieldName) {
      this.thriftId = thriftId;
      this.fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return thriftId;
    }

    public String getFieldName() {
      return fieldName;
    }
  }

  public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
  static {
    // EnumMap keeps entries in declaration order; the map is wrapped as unmodifiable before it is
    // published and passed with this class to b.a.
    Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
    tmpMap.put(_Fields.APP_ID, new lsdkb.lsdka.lsdka.lsdka.b("app_id", (byte)1, 
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID")));
    tmpMap.put(_Fields.FOLLOWERS, new lsdkb.lsdka.lsdka.lsdka.b("followers", (byte)1, 
        new lsdkb.lsdka.lsdka.lsdka.d((byte)15, 
            new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID"))));
    tmpMap.put(_Fields.PATCH, new lsdkb.lsdka.lsdka.lsdka.b("patch", (byte)1, 
        new g((byte)12, IdentityPatch.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    lsdkb.lsdka.lsdka.lsdka.b.a(IdentityChangedBatch.class, metaDataMap);
  }

  public boolean isSetAppId() {
    return this.appId != null;
  }

  /**
   * Passing true does nothing, since a field becomes set only when a non-null value is assigned;
   * passing false nulls the field.
   */
  public void setAppIdIsSet(boolean value) {
    if (!value) {
      this.appId = null;
    }
  }

  public boolean isSetFollowers() {
    return this.followers != null;
  }

  public void setFollowersIsSet(boolean value) {
    if (!value) {
      this.followers = null;
    }
  }

  public boolean isSetPatch() {
    return this.patch != null;
  }

  public void setPatchIsSet(boolean value) {
    if (!value) {
      this.patch = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    // Null or any other type is unequal; otherwise deepEquals decides field by field.
    if (that == null)
      return false;
    if (that instanceof IdentityChangedBatch)
      return this.deepEquals((IdentityChangedBatch)that);
    return false;
  }

  public boolean deepEquals(IdentityChangedBatch that) {
    if (that == null)
      return false;

    // A field present on only one side makes the structs unequal, and a field absent on both is
    // skipped. appId uses ByteBuffer.equals, which compares only the remaining bytes, so two
    // buffers over the same bytes at different positions are unequal.
    boolean this_present_appId = true && this.isSetAppId();
    boolean that_present_appId = true && that.isSetAppId();
    if (this_present_appId || that_present_appId) {
      if (!(this_present_appId && that_present_appId))
        return false;
      if (!this.appId.equals(that.appId))
        return false;
    }

    boolean this_present_followers = true && this.isSetFollowers();
    boolean that_present_followers = true && that.isSetFollowers();
    if (this_present_followers || that_present_followers) {
      if (!(this_present_followers && that_present_followers))
        return false;
      // List.equals compares followers element by element in order, so the same ids in another
      // order are unequal.
      if (!this.followers.equals(that.followers))
        return false;
    }

    boolean this_present_patch = true && this.isSetPatch();
    boolean that_present_patch = true && that.isSetPatch();
    if (this_present_patch || that_present_patch) {
      if (!(this_present_patch && that_present_patch))
        return false;
      // The patch is compared through IdentityPatch.deepEquals rather than equals.
      if (!this.patch.deepEquals(that.patch))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(Object other) {
    return compareTyped((IdentityChangedBatch) other);
  }

  public int compareTyped(IdentityChangedBatch other) {
    int lastComparison = 0;
    // Instances of different runtime classes, such as a subclass, order by class name before any
    // field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    // Fields are compared in id order and the first nonzero result wins. Unset sorts before set,
    // as false.compareTo(true) gives -1; values are compared with d.a only when both sides are
    // set.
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
    lastComparison = Boolean.valueOf(isSetFollowers()).compareTo(other.isSetFollowers());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFollowers()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.followers, other.followers);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPatch()).compareTo(other.isSetPatch());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPatch()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.patch, other.patch);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void a(h iprot) throws lsdkb.lsdka.lsdka.g {
    // The scheme chosen by the protocol fills this instance in place through its b method; writing
    // below goes through the scheme's a.
    SCHEMES.get(iprot.B()).b().b(iprot, this);
  }

  @Override
  public void b(h oprot) throws lsdkb.lsdka.lsdka.g {
    SCHEMES.get(oprot.B()).b().a(oprot, this);
  }

  @Override
  public String toString() {
    // Each field is printed as wire name, colon, value, with a null printed as the word null and
    // ", " between fields, e.g. IdentityChangedBatch(app_id:null, followers:[], patch:null).
    StringBuilder sb = new StringBuilder("IdentityChangedBatch(");
    boolean first = true;

    sb.append("app_id:");
    if (this.appId == null) {
      sb.append("null");
    } else {
      sb.append(this.appId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("followers:");
    if (this.followers == null) {
      sb.append("null");
    } else {
      sb.append(this.followers);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("patch:");
    if (this.patch == null) {
      sb.append("null");
    } else {
      sb.append(this.patch);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Fields are checked in id order and only the first missing one is reported, with the whole
   * struct's toString in the message; a present patch is then checked by its own validate.
   */
  public void validate() throws lsdkb.lsdka.lsdka.g {
    if (appId == null) {
      throw new i("Required field 'app_id' was not present! Struct: " + toString());
    }
    if (followers == null) {
      throw new i("Required field 'followers' was not present! Struct: " + toString());
    }
    if (patch == null) {
      throw new i("Required field 'patch' was not present! Struct: " + toString());
    }
    if (patch != null) {
      patch.validate();
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // The object stream, wrapped in lsdkd.a and then c, is handed to b; since defaultWriteObject
      // is never called, the fields are written only by b. Errors of type g are rethrown as
      // IOException.
      b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
    } catch (lsdkb.lsdka.lsdka.g te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Mirrors writeObject, filling this instance through a, so the stream must hold what b wrote
      // with the same wrapping.
      a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
    } catch (lsdkb.lsdka.lsdka.g te) {
      throw new IOException(te);
    }
  }

  static {
    // Two schemes are registered, keyed by scheme class; each factory returns a new scheme object
    // every time b() is called.
    SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new StandardSchemeFactory());
    SCHEMES.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new TupleSchemeFactory());
  }

  private static class TupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public TupleScheme getTupleScheme() {
      return new TupleScheme();
    }

    @Override
    public lsdkb.lsdka.lsdka.lsdkc.a b() {
      return getTupleScheme();
    }
  }

  private static class TupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<IdentityChangedBatch> {

    @Override
    public void a(h oprot, IdentityChangedBatch struct) throws lsdkb.lsdka.lsdka.g {
      // Writes no field headers: appId, the follower count, each follower, then the patch, in that
      // fixed order, so all three fields must be non-null and reader and writer must agree on the
      // order. validate is not called on this path.
      n tt = (n)oprot;
      tt.a(struct.appId);
      tt.a(struct.followers.size());
      for (ByteBuffer _iter29 : struct.followers)
      {
        tt.a(_iter29);
      }
      struct.patch.b(tt);
    }

    @Override
    public void b(h iprot, IdentityChangedBatch struct) throws lsdkb.lsdka.lsdka.g {
      n tt = (n)iprot;
      struct.appId = tt.x();
      struct.setAppIdIsSet(true);
      {
        // The count read from the stream sizes the list and bounds the loop, so a count of 3 reads
        // exactly three ids. A count of 0 gives an empty but non-null list, which still counts as
        // set.
        f _list30 = new f((byte)11, tt.t());
        struct.followers = new ArrayList<ByteBuffer>(_list30.b);
        for (int _i31 = 0; _i31 < _list30.b; ++_i31)
        {
          ByteBuffer _elem32;
          _elem32 = tt.x();
          struct.followers.add(_elem32);
        }
      }
      struct.setFollowersIsSet(true);
      // A new IdentityPatch is always created and filled in place, replacing any earlier patch.
      struct.patch = new IdentityPatch();
      struct.patch.a(tt);
      struct.setPatchIsSet(true);
    }
  }

  private static class StandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public StandardScheme getStandardScheme() {
      return new StandardScheme();
    }

    @Override
    public lsdkb.lsdka.lsdka.lsdkc.a b() {
      return getStandardScheme();
    }
  }

  private static class StandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

    public void writeStruct(h oprot, IdentityChangedBatch struct) throws lsdkb.lsdka.lsdka.g {
      // Validation runs first, so a struct with any null field throws before anything reaches the
      // protocol, and the null checks below all pass on this path.
      struct.validate();
      oprot.a(STRUCT_DESC);
      if (struct.appId != null) {
        oprot.a(APP_ID_FIELD_DESC);
        oprot.a(struct.appId);
        oprot.b();
      }
      if (struct.followers != null) {
        oprot.a(FOLLOWERS_FIELD_DESC);
        {
          // The header carries the element type code and the size, the elements follow, and e() is
          // called after the last one.
          oprot.a(new f((byte)11, struct.followers.size()));
          for (ByteBuffer _iter12 : struct.followers)
          {
            oprot.a(_iter12);
          }
          oprot.e();
        }
        oprot.b();
      }
      if (struct.patch != null) {
        oprot.a(PATCH_FIELD_DESC);
        struct.patch.b(oprot);
        oprot.b();
      }
      oprot.c();
      oprot.a();
    }

    public void readStruct(h iprot, IdentityChangedBatch struct) throws lsdkb.lsdka.lsdka.g {
      // Fields may arrive in any order, and a repeated id overwrites the earlier value. The loop
      // ends at a field whose type code is 0.
      iprot.g();
      while (true)
      {
        lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
        if (schemeField.b == 0) { 
          break;
        }
        switch (schemeField.c) {
          case 1: // APP_ID
            // A known id with an unexpected type code goes to k.a just like an unknown id and
            // leaves the field unset; validate at the end then rejects the struct if the field
            // never arrived with the right type.
            if (schemeField.b == 11) {
              struct.appId = iprot.x();
              struct.setAppIdIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 2: // FOLLOWERS
            if (schemeField.b == 15) {
              {
                f _list23 = iprot.m();
                // The size from the list header presizes the list and bounds the reads; a size of
                // 0 still yields an empty, non-null list.
                struct.followers = new ArrayList<ByteBuffer>(_list23.b);
                for (int _i24 = 0; _i24 < _list23.b; ++_i24)
                {
                  ByteBuffer _elem25;
                  _elem25 = iprot.x();
                  struct.followers.add(_elem25);
                }
                iprot.n();
              }
              struct.setFollowersIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 3: // PATCH
            if (schemeField.b == 12) {
              struct.patch = new IdentityPatch();
              struct.patch.a(iprot);
              struct.setPatchIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          default:
            k.a(iprot, schemeField.b);
        }
        // j() is called after every field, matched or not, before the next header is read.
        iprot.j();
      }
      iprot.h();
      // Validation after reading means a stream missing any required field throws even though the
      // struct has already been partly filled.
      struct.validate();
    }

    @Override
    public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
      // These adapt the untyped interface methods to the typed ones; a struct of another class
      // throws ClassCastException here.
      writeStruct(oprot, (IdentityChangedBatch) struct);
    }

    @Override
    public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
      readStruct(iprot, (IdentityChangedBatch) struct);
    }
  }

}

/*
 * Holds an identity update as two optional parts, a map of string properties and a list of removed
 * property names, and moves it to and from a protocol object through one of two schemes. The a and
 * b methods look up a factory in schemes by the class the protocol's B() returns, then hand off to
 * one of two schemes. The standard scheme reads tagged fields until a header with type code 0. The
 * tuple scheme writes a two-bit presence set and then only the present fields. A field counts as
 * set exactly when it is non-null, and equality, ordering, toString and both schemes all rely on
 * that.
 */
package com.calroto.transport.thrift.identity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lsdkb.lsdka.lsdka.lsdkb.f;
import lsdkb.lsdka.lsdka.lsdkb.n;

public class UpdateIdentity implements lsdkb.lsdka.lsdka.c, java.io.Serializable, Cloneable, Comparable {
  private static final lsdkb.lsdka.lsdka.lsdkb.m STRUCT_DESC = new lsdkb.lsdka.lsdka.lsdkb.m("UpdateIdentity");

  /**
   * Each descriptor carries the wire name, a type code and the field id; ids 1 and 2 must stay in
   * step with findByThriftId and with the case labels in the standard scheme's read switch.
   */
  private static final lsdkb.lsdka.lsdka.lsdkb.d PROPERTIES_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("properties", (byte)13, (short)1);
  private static final lsdkb.lsdka.lsdka.lsdkb.d PROPERTIES_REMOVED_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("properties_removed", (byte)15, (short)2);

  // scheme factories, looked up by the scheme type the protocol reports
  private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> schemes = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();
  static {
    // The keys must be the exact classes a protocol's B() returns, because a and b do a plain map
    // lookup; a protocol reporting any other class finds no factory here.
    schemes.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new UpdateIdentityStandardSchemeFactory());
    schemes.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new UpdateIdentityTupleSchemeFactory());
  }

  /**
   * Null means unset: a null map is treated as absent everywhere, while an empty map counts as
   * present and is written with a count of zero.
   */
  public Map<String,String> properties; // optional
  /**
   * Holds the names carried under the wire name properties_removed; being a list, it keeps wire
   * order and duplicates as read.
   */
  public List<String> propertiesRemoved; // optional

  /** The set of fields this struct contains, along with convenience methods for finding them. */
  public enum _Fields {
    PROPERTIES((short)1, "properties"),
    PROPERTIES_REMOVED((short)2, "properties_removed");

    /**
     * Filled once at class load from every constant, so findByName expects wire names such as
     * properties_removed, not the Java field name propertiesRemoved.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Only ids 1 and 2 resolve; any other id yields null here, and only findByThriftIdOrThrow
      // turns that into an exception.
      switch(fieldId) {
        case 1: // PROPERTIES
          return PROPERTIES;
        case 2: // PROPERTIES_REMOVED
          return PROPERTIES_REMOVED;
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
      return byName.get(name);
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

  private _Fields optionals[] = {_Fields.PROPERTIES,_Fields.PROPERTIES_REMOVED};
  public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
  static {
    Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
    // Each entry records the field's container shape: a map whose keys and values both use type
    // code 11, and below, a list whose elements use type code 11, matching the codes the standard
    // scheme writes.
    tmpMap.put(_Fields.PROPERTIES, new lsdkb.lsdka.lsdka.lsdka.b("properties", (byte)2, 
        new lsdkb.lsdka.lsdka.lsdka.e((byte)13, 
            new lsdkb.lsdka.lsdka.lsdka.c((byte)11), 
            new lsdkb.lsdka.lsdka.lsdka.c((byte)11))));
    tmpMap.put(_Fields.PROPERTIES_REMOVED, new lsdkb.lsdka.lsdka.lsdka.b("properties_removed", (byte)2, 
        new lsdkb.lsdka.lsdka.lsdka.d((byte)15, 
            new lsdkb.lsdka.lsdka.lsdka.c((byte)11))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // The unmodifiable view, not tmpMap, is what is published and passed on together with this
    // class.
    lsdkb.lsdka.lsdka.lsdka.b.a(UpdateIdentity.class, metaDataMap);
  }

  /** Returns true if field properties is set (has been assigned a value) and false otherwise */
  public boolean isSetProperties() {
    return this.properties != null;
  }

  /**
   * Only false has an effect, clearing the map; true leaves the field as it is, since being set is
   * defined by a non-null map, so callers must assign properties themselves.
   */
  public void setPropertiesIsSet(boolean value) {
    if (!value) {
      this.properties = null;
    }
  }

  /** Returns true if field propertiesRemoved is set (has been assigned a value) and false otherwise */
  public boolean isSetPropertiesRemoved() {
    return this.propertiesRemoved != null;
  }

  public void setPropertiesRemovedIsSet(boolean value) {
    if (!value) {
      this.propertiesRemoved = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof UpdateIdentity)
      return this.equalsUpdateIdentity((UpdateIdentity)that);
    return false;
  }

  public boolean equalsUpdateIdentity(UpdateIdentity that) {
    if (that == null)
      return false;

    boolean this_present_properties = true && this.isSetProperties();
    boolean that_present_properties = true && that.isSetProperties();
    // Presence must agree before contents are compared: a null map against an empty map returns
    // false even though neither holds entries, while two null maps pass on to the next field.
    if (this_present_properties || that_present_properties) {
      if (!(this_present_properties && that_present_properties))
        return false;
      if (!this.properties.equals(that.properties))
        return false;
    }

    boolean this_present_propertiesRemoved = true && this.isSetPropertiesRemoved();
    boolean that_present_propertiesRemoved = true && that.isSetPropertiesRemoved();
    if (this_present_propertiesRemoved || that_present_propertiesRemoved) {
      if (!(this_present_propertiesRemoved && that_present_propertiesRemoved))
        return false;
      if (!this.propertiesRemoved.equals(that.propertiesRemoved))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to 0, so equal objects always share a hash whatever their contents.
    return 0;
  }

  public int compareTo(UpdateIdentity other) {
    // Instances of different runtime classes are ordered by class name alone, before any field is
    // examined.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Unset sorts before set because Boolean false compares below true: if this has no properties
    // and other does, the result is -1. Contents go to d.a only once both sides are known to be
    // set.
    lastComparison = Boolean.valueOf(isSetProperties()).compareTo(other.isSetProperties());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProperties()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.properties, other.properties);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPropertiesRemoved()).compareTo(other.isSetPropertiesRemoved());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPropertiesRemoved()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.propertiesRemoved, other.propertiesRemoved);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public int compareTo(Object other) {
    // The cast throws ClassCastException when other is not an UpdateIdentity.
    return compareTo((UpdateIdentity) other);
  }

  @Override
  public void a(lsdkb.lsdka.lsdka.lsdkb.h iprot) throws lsdkb.lsdka.lsdka.g {
    // The factory's b() builds a fresh scheme on every call, and that scheme's b casts and runs
    // read, filling this object in place.
    schemes.get(iprot.B()).b().b(iprot, this);
  }

  @Override
  public void b(lsdkb.lsdka.lsdka.lsdkb.h oprot) throws lsdkb.lsdka.lsdka.g {
    // Mirrors a: the scheme's a casts and runs write against this object.
    schemes.get(oprot.B()).b().a(oprot, this);
  }

  @Override
  public String toString() {
    // Only set fields appear, joined by a comma and a space; a map {k=v} with no removals prints
    // UpdateIdentity(properties:{k=v}), and an object with neither field prints UpdateIdentity().
    StringBuilder sb = new StringBuilder("UpdateIdentity(");
    boolean first = true;

    if (isSetProperties()) {
      sb.append("properties:");
      if (this.properties == null) {
        sb.append("null");
      } else {
        sb.append(this.properties);
      }
      first = false;
    }
    if (isSetPropertiesRemoved()) {
      if (!first) sb.append(", ");
      sb.append("properties_removed:");
      if (this.propertiesRemoved == null) {
        sb.append("null");
      } else {
        sb.append(this.propertiesRemoved);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Has no checks, so both schemes accept any combination of set and unset fields.
   */
  public void validate() throws lsdkb.lsdka.lsdka.g {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization is routed through b with the stream wrapped in lsdkd.a and then c, and
      // readObject uses the same wrapping with a, so both directions share one encoding; a g
      // thrown on either side is rethrown as IOException.
      b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
    } catch (lsdkb.lsdka.lsdka.g te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
    } catch (lsdkb.lsdka.lsdka.g te) {
      throw new java.io.IOException(te);
    }
  }

  private static class UpdateIdentityStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public UpdateIdentityStandardScheme b() {
      return new UpdateIdentityStandardScheme();
    }
  }

  private static class UpdateIdentityStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

    public void read(lsdkb.lsdka.lsdka.lsdkb.h iprot, UpdateIdentity struct) throws lsdkb.lsdka.lsdka.g {
      iprot.g();
      while (true)
      {
        lsdkb.lsdka.lsdka.lsdkb.d schemeField;
        schemeField = iprot.i();
        // Fields may arrive in any order; each header comes from i(), each field ends with j(),
        // and a header with type code 0 ends the loop.
        if (schemeField.b == 0) { 
          break;
        }
        switch (schemeField.c) {
          case 1: // PROPERTIES
            // The field is decoded only when its type code is 13; any other code goes to k.a, and
            // properties keeps its previous value.
            if (schemeField.b == 13) {
              {
                lsdkb.lsdka.lsdka.lsdkb.g map = iprot.k();
                // Initial capacity is twice the announced count, so 3 entries give 6; each entry
                // takes two w() calls, key first and then value, and a repeated key keeps the
                // later value.
                struct.properties = new HashMap<String,String>(2*map.c);
                for (int i = 0; i < map.c; ++i)
                {
                  String key;
                  String value;
                  key = iprot.w();
                  value = iprot.w();
                  struct.properties.put(key, value);
                }
                iprot.l();
              }
              struct.setPropertiesIsSet(true);
            } else { 
              lsdkb.lsdka.lsdka.lsdkb.k.a(iprot, schemeField.b);
            }
            break;
          case 2: // PROPERTIES_REMOVED
            if (schemeField.b == 15) {
              {
                lsdkb.lsdka.lsdka.lsdkb.f list = iprot.m();
                // Sized from the announced count list.b, and elements are appended in wire order.
                struct.propertiesRemoved = new ArrayList<String>(list.b);
                for (int i = 0; i < list.b; ++i)
                {
                  String elem;
                  elem = iprot.w();
                  struct.propertiesRemoved.add(elem);
                }
                iprot.n();
              }
              struct.setPropertiesRemovedIsSet(true);
            } else { 
              lsdkb.lsdka.lsdka.lsdkb.k.a(iprot, schemeField.b);
            }
            break;
          // Unknown field ids are passed to k.a with their type code instead of raising an error,
          // so extra fields do not stop the read.
          default:
            lsdkb.lsdka.lsdka.lsdkb.k.a(iprot, schemeField.b);
        }
        iprot.j();
      }
      iprot.h();

      struct.validate();
    }

    public void write(lsdkb.lsdka.lsdka.lsdkb.h oprot, UpdateIdentity struct) throws lsdkb.lsdka.lsdka.g {
      struct.validate();

      oprot.a(STRUCT_DESC);
      // A field is emitted only when non-null, so an unset field sends nothing and the reader
      // leaves its side null; the map header carries type code 11 twice and the entry count before
      // the key and value pairs.
      if (struct.properties != null) {
        if (struct.isSetProperties()) {
          oprot.a(PROPERTIES_FIELD_DESC);
          {
            oprot.a(new lsdkb.lsdka.lsdka.lsdkb.g((byte)11, (byte)11, struct.properties.size()));
            for (Map.Entry<String, String> entry : struct.properties.entrySet())
            {
              oprot.a(entry.getKey());
              oprot.a(entry.getValue());
            }
            oprot.d();
          }
          oprot.b();
        }
      }
      if (struct.propertiesRemoved != null) {
        if (struct.isSetPropertiesRemoved()) {
          oprot.a(PROPERTIES_REMOVED_FIELD_DESC);
          {
            // The list header carries type code 11 and the element count, and elements follow in
            // list order.
            oprot.a(new f((byte)11, struct.propertiesRemoved.size()));
            for (String elem : struct.propertiesRemoved)
            {
              oprot.a(elem);
            }
            oprot.e();
          }
          oprot.b();
        }
      }
      oprot.c();
      oprot.a();
    }

    @Override
    public void a(lsdkb.lsdka.lsdka.lsdkb.h oprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
      write(oprot, (UpdateIdentity) struct);
    }

    @Override
    public void b(lsdkb.lsdka.lsdka.lsdkb.h iprot, lsdkb.lsdka.lsdka.c struct) throws lsdkb.lsdka.lsdka.g {
      read(iprot, (UpdateIdentity) struct);
    }

  }

  private static class UpdateIdentityTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public UpdateIdentityTupleScheme b() {
      return new UpdateIdentityTupleScheme();
    }
  }

  private static class UpdateIdentityTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<UpdateIdentity> {

    @Override
    public void a(lsdkb.lsdka.lsdka.lsdkb.h prot, UpdateIdentity struct) throws lsdkb.lsdka.lsdka.g {
      n oprot = (n) prot;
      // Bit 0 marks properties and bit 1 marks propertiesRemoved, with width 2 on both sides; for
      // example, with only the removal list [x] set, bit 1 alone is written, then count 1, then x.
      BitSet optionals = new BitSet();
      if (struct.isSetProperties()) {
        optionals.set(0);
      }
      if (struct.isSetPropertiesRemoved()) {
        optionals.set(1);
      }
      oprot.a(optionals, 2);
      if (struct.isSetProperties()) {
        {
          // Unlike the standard scheme, no field ids or type codes are sent, only the count and
          // then key and value strings, so writer and reader must agree on the field order.
          oprot.a(struct.properties.size());
          for (Map.Entry<String, String> entry : struct.properties.entrySet())
          {
            oprot.a(entry.getKey());
            oprot.a(entry.getValue());
          }
        }
      }
      if (struct.isSetPropertiesRemoved()) {
        {
          oprot.a(struct.propertiesRemoved.size());
          for (String elem : struct.propertiesRemoved)
          {
            oprot.a(elem);
          }
        }
      }
    }

    @Override
    public void b(lsdkb.lsdka.lsdka.lsdkb.h prot, UpdateIdentity struct) throws lsdkb.lsdka.lsdka.g {
      n iprot = (n) prot;
      // The two bits read first decide which fields follow, in the same order the writer used; the
      // type codes are rebuilt locally as 11 rather than read.
      BitSet incoming = iprot.b(2);
      if (incoming.get(0)) {
        {
          lsdkb.lsdka.lsdka.lsdkb.g map = new lsdkb.lsdka.lsdka.lsdkb.g((byte)11, (byte)11, iprot.t());
          // The count comes from t(), and the capacity is doubled as in the standard read.
          struct.properties = new HashMap<String,String>(2*map.c);
          for (int i = 0; i < map.c; ++i)
          {
            String key;
            String value;
            key = iprot.w();
            value = iprot.w();
            struct.properties.put(key, value);
          }
        }
        struct.setPropertiesIsSet(true);
      }
      if (incoming.get(1)) {
        {
          f list = new f((byte)11, iprot.t());
          struct.propertiesRemoved = new ArrayList<String>(list.b);
          for (int i = 0; i < list.b; ++i)
          {
            String elem;
            elem = iprot.w();
            struct.propertiesRemoved.add(elem);
          }
        }
        struct.setPropertiesRemovedIsSet(true);
      }
    }
  }

}

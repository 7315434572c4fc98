/*
 * Carries an error code and an optional text message as a struct that can be written to and read
 * from a protocol object. The public methods a and b look up a scheme factory in the shared
 * schemes map by the class the protocol's B() returns. That lookup picks either a field-tagged
 * standard scheme or a compact tuple scheme. Java serialization goes through the same a and b by
 * wrapping the object stream. A field counts as present only when it is non-null, and equality,
 * ordering, printing and writing all rely on that rule.
 */
package com.calroto.transport.thrift.scrlk.badging;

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
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

public class BadgingException extends g implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
  private static final m STRUCT_DESC = new m("BadgingException");
  /**
   * The id 1 and type byte 8 given here must match the checks in StandardScheme.read, which only
   * accepts a field with id 1 as the code when its type byte is 8.
   */
  private static final lsdkb.lsdka.lsdka.lsdkb.d CODE_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("code", (byte)8, (short)1);
  private static final lsdkb.lsdka.lsdka.lsdkb.d MESSAGE_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("message", (byte)11, (short)2);

  /**
   * Filled once in the static block with exactly two entries. If a protocol's B() returns any
   * other class, get yields null and the dispatch in a or b fails with a NullPointerException.
   */
  private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> schemes = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();

  /**
   * Null means unset: isSetCode, the writers and the comparisons all treat a null code as absent.
   */
  public ErrorCode code;
  public String message; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields {
    CODE((short)1, "code"),
    MESSAGE((short)2, "message");

    /**
     * Built once from every constant, keyed by the same string passed to each constructor, so
     * findByName("message") returns MESSAGE.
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
      // Only ids 1 and 2 are known; for example, id 3 falls to default and yields null.
      switch(fieldId) {
        case 1: // CODE
          return CODE;
        case 2: // MESSAGE
          return MESSAGE;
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
      // For example, fieldId 5 throws with the message "Field 5 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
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

  // optional fields
  private _Fields optionals[] = {_Fields.MESSAGE};
  /**
   * Keyed by _Fields and registered with lsdkb.lsdka.lsdka.lsdka.b.a in the static block, so the
   * same two entries are visible there too.
   */
  public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;

  static {
    schemes.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new StandardSchemeFactory());
    schemes.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new TupleSchemeFactory());
    Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
    tmpMap.put(_Fields.CODE, new lsdkb.lsdka.lsdka.lsdka.b("code", (byte)3, 
        new lsdkb.lsdka.lsdka.lsdka.a((byte)16, ErrorCode.class)));
    tmpMap.put(_Fields.MESSAGE, new lsdkb.lsdka.lsdka.lsdka.b("message", (byte)2, 
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11)));
    // The wrapper makes the shared map read-only for every caller once the static block ends.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    lsdkb.lsdka.lsdka.lsdka.b.a(BadgingException.class, metaDataMap);
  }

  public BadgingException() {
  }

  /** Returns whether the error code is set. */
  public boolean isSetCode() {
    return this.code != null;
  }

  /**
   * Passing true does nothing, because presence comes only from a non-null code. The readers
   * therefore assign code before calling this.
   */
  public void setCodeIsSet(boolean value) {
    if (!value) {
      this.code = null;
    }
  }

  /** Returns a string message describing the error. */
  @Override
  public String getMessage() {
    return this.message;
  }

  public boolean isSetMessage() {
    return this.message != null;
  }

  public void setMessageIsSet(boolean value) {
    if (!value) {
      this.message = null;
    }
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) return false;
    if (that instanceof BadgingException) return isEqualTo((BadgingException)that);
    return false;
  }

  /**
   * Two unset fields count as equal, and one set field against one unset field is unequal. Set
   * values are compared with equals, so message comparison is case-sensitive.
   */
  public boolean isEqualTo(BadgingException that) {
    if (that == null) return false;

    boolean this_present_code = isSetCode();
    boolean that_present_code = that.isSetCode();
    if (this_present_code || that_present_code) {
      if (!(this_present_code && that_present_code)) return false;
      if (!this.code.equals(that.code)) return false;
    }

    boolean this_present_message = isSetMessage();
    boolean that_present_message = that.isSetMessage();
    if (this_present_message || that_present_message) {
      if (!(this_present_message && that_present_message)) return false;
      if (!this.message.equals(that.message)) return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * The order is class name first, then presence and value of code, then presence and value of
   * message. The first nonzero step decides the result.
   */
  public int compareFields(BadgingException other) {
    // lastComparison stores the comparison result between 2 given fields
    int lastComparison = 0;

    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    // Boolean ordering puts false before true, so an instance with no code sorts before one that
    // has a code, whatever the message.
    lastComparison = Boolean.valueOf(isSetCode()).compareTo(other.isSetCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCode()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.code, other.code);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMessage()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.message, other.message);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  // reads this struct from the protocol
  @Override
  public void a(h iprot) throws g {
    // The protocol's B() picks the factory, and its scheme fills this instance in place.
    schemes.get(iprot.B()).b().b(iprot, this);
  }

  // writes this struct to the protocol
  @Override
  public void b(h oprot) throws g {
    schemes.get(oprot.B()).b().a(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("BadgingException(");
    boolean first = true;

    // Code is always printed, even as "null", while message appears only when set. For example,
    // code USER_NOT_READY with no message prints "BadgingException(code:USER_NOT_READY)".
    sb.append("code:");
    if (this.code == null) {
      sb.append("null");
    } else {
      sb.append(this.code);
    }
    first = false;
    if (isSetMessage()) {
      if (!first) sb.append(", ");
      sb.append("message:");
      if (this.message == null) {
        sb.append("null");
      } else {
        sb.append(this.message);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws g {
  }

  /**
   * writeObject may only throw IOException, so a g raised while writing through b is wrapped in
   * one.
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
      a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
    } catch (g te) {
      throw new IOException(te);
    }
  }

  @Override
  public int compareTo(Object other) {
    // Any argument that is not a BadgingException throws ClassCastException before any field is
    // compared.
    return compareFields((BadgingException) other);
  }

  private static class StandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public StandardScheme getScheme() {
      return new StandardScheme();
    }

    @Override
    public lsdkb.lsdka.lsdka.lsdkc.a b() {
      return getScheme();
    }
  }

  private static class StandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

    /**
     * Reads field headers until one has type byte 0. It dispatches on the field id and skips, via
     * k.a, any field with an unknown id or an unexpected type byte. Skipped fields leave the
     * matching member unchanged.
     */
    public void read(h iprot, BadgingException struct) throws g {
      lsdkb.lsdka.lsdka.lsdkb.d schemeField;
      iprot.g();
      while (true) {
        schemeField = iprot.i();
        if (schemeField.b == 0) { // end of struct
          break;
        }
        switch (schemeField.c) {
          case 1: // CODE
            if (schemeField.b == 8) {
              // findByValue returns null for unknown numbers. For example, 7 leaves code null, so
              // the field still reads as unset after setCodeIsSet(true).
              struct.code = ErrorCode.findByValue(iprot.t());
              struct.setCodeIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 2: // MESSAGE
            if (schemeField.b == 11) {
              struct.message = iprot.w();
              struct.setMessageIsSet(true);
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
     * Only non-null fields are written, so a null message produces no message field at all and a
     * reader leaves its own message untouched.
     */
    public void write(h oprot, BadgingException struct) throws g {
      struct.validate();

      oprot.a(STRUCT_DESC);
      if (struct.code != null) {
        oprot.a(CODE_FIELD_DESC);
        oprot.a(struct.code.getValue());
        oprot.b();
      }
      if (struct.message != null) {
        if (struct.isSetMessage()) {
          oprot.a(MESSAGE_FIELD_DESC);
          oprot.a(struct.message);
          oprot.b();
        }
      }
      oprot.c();
      oprot.a();
    }

    @Override
    public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws g {
      write(oprot, (BadgingException) struct);
    }

    @Override
    public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws g {
      read(iprot, (BadgingException) struct);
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

  private static class TupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<BadgingException> {

    // writes the struct
    @Override
    public void a(h prot, BadgingException struct) throws g {
      // A protocol that is not an n fails here with ClassCastException.
      n oprot = (n) prot;
      // Bit 0 marks code and bit 1 marks message, and the two bits are written before any value.
      // For example, with only message set the bits are {1} and just the string follows.
      BitSet optionals = new BitSet();
      if (struct.isSetCode()) {
        optionals.set(0);
      }
      if (struct.isSetMessage()) {
        optionals.set(1);
      }
      oprot.a(optionals, 2);
      if (struct.isSetCode()) {
        oprot.a(struct.code.getValue());
      }
      if (struct.isSetMessage()) {
        oprot.a(struct.message);
      }
    }

    // reads the struct
    @Override
    public void b(h prot, BadgingException struct) throws g {
      n iprot = (n) prot;
      // The reader must consume the two-bit prefix and then the values in the same order the
      // writer produced them. Otherwise every later read is misaligned.
      BitSet incoming = iprot.b(2);
      if (incoming.get(0)) {
        struct.code = ErrorCode.findByValue(iprot.t());
        struct.setCodeIsSet(true);
      }
      if (incoming.get(1)) {
        struct.message = iprot.w();
        struct.setMessageIsSet(true);
      }
    }
  }

}

/*
 * Holds ten values (several byte-buffer ids, a provider user id, a content type, event bytes and
 * three optional settings) and converts them to and from a protocol object h, using one of two
 * encodings chosen on each call. Reference fields count as present when non-null. The int and
 * boolean fields keep their presence in a shared bit byte, which equality, ordering, printing and
 * both encodings consult. a(h) reads and b(h) writes: each asks the protocol which scheme class it
 * uses and gets a new scheme from the matching factory. The standard scheme writes tagged fields
 * and leaves out absent ones, while the tuple scheme writes a ten-bit presence set followed by the
 * present values in field-id order. Java serialization goes through the same b and a methods.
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
import java.util.Map;

import lsdkb.lsdka.lsdka.g;
import lsdkb.lsdka.lsdka.lsdkb.h;
import lsdkb.lsdka.lsdka.lsdkb.k;
import lsdkb.lsdka.lsdka.lsdkb.m;
import lsdkb.lsdka.lsdka.lsdkb.n;

/**
 * The raw Comparable makes compareTo take Object and cast it; c is the interface whose a and b
 * methods are the read and write entry points below.
 */
public class BadgeRequest implements Serializable, Cloneable, Comparable, lsdkb.lsdka.lsdka.c {
  /**
   * Passed to oprot.a at the start of each standard-scheme write; the name string is the only
   * thing given to it here.
   */
  private static final m STRUCT_DESC = new m("BadgeRequest");

  /**
   * Each descriptor pairs a field name with a type byte and the field id. The standard writer
   * emits it before the value, and the standard reader stores a value only when its incoming type
   * byte equals the one here, for example 11 for app_id.
   */
  private static final lsdkb.lsdka.lsdka.lsdkb.d APP_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("app_id", (byte)11, (short)1);
  private static final lsdkb.lsdka.lsdka.lsdkb.d USER_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("user_id", (byte)11, (short)2);
  private static final lsdkb.lsdka.lsdka.lsdkb.d PROVIDER_USER_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("provider_user_id", (byte)11, (short)3);
  private static final lsdkb.lsdka.lsdka.lsdkb.d CONVERSATION_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("conversation_id", (byte)11, (short)4);
  private static final lsdkb.lsdka.lsdka.lsdkb.d STREAM_ID_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("stream_id", (byte)11, (short)5);
  private static final lsdkb.lsdka.lsdka.lsdkb.d CONTENT_TYPE_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("content_type", (byte)11, (short)6);
  private static final lsdkb.lsdka.lsdka.lsdkb.d EVENT_BYTES_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("event_bytes", (byte)11, (short)7);
  private static final lsdkb.lsdka.lsdka.lsdkb.d MINIMUM_MESSAGING_VERSION_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("minimum_messaging_version", (byte)8, (short)8);
  private static final lsdkb.lsdka.lsdka.lsdkb.d STREAM_TYPE_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("stream_type", (byte)8, (short)9);
  private static final lsdkb.lsdka.lsdka.lsdkb.d INCLUDE_ANNOUNCEMENTS_FIELD_DESC = new lsdkb.lsdka.lsdka.lsdkb.d("include_announcements", (byte)2, (short)10);

  /**
   * Maps a scheme class to the factory that builds it. a(h) and b(h) look up the protocol's B()
   * result here, so the protocol must report one of these two keys; otherwise get returns null and
   * the call throws NullPointerException.
   */
  private static final Map<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b> schemeFactories = new HashMap<Class<? extends lsdkb.lsdka.lsdka.lsdkc.a>, lsdkb.lsdka.lsdka.lsdkc.b>();
  static {
    schemeFactories.put(lsdkb.lsdka.lsdka.lsdkc.c.class, new BadgeRequestStandardSchemeFactory());
    schemeFactories.put(lsdkb.lsdka.lsdka.lsdkc.d.class, new BadgeRequestTupleSchemeFactory());
  }

  /**
   * Reference fields have no separate flag: null means unset, and the isSet methods, equals,
   * compareFields and both writers all rely on that.
   */
  public ByteBuffer app_id;
  public ByteBuffer user_id;
  public String provider_user_id;
  public ByteBuffer conversation_id;
  public ByteBuffer stream_id;
  public String content_type;
  public ByteBuffer event_bytes;
  /**
   * The int and boolean optionals cannot be null, so their presence lives in __isset_bitfield
   * rather than in the value itself.
   */
  public int minimum_messaging_version; // optional
  public StreamType stream_type; // optional
  public boolean include_announcements; // optional

  /** The set of fields this struct contains, with lookup methods. */
  public enum _Fields {
    /**
     * Each constant carries the id used on the wire and the name used by findByName; the ids must
     * stay in step with the *_FIELD_DESC constants and the cases in findByThriftId.
     */
    APP_ID((short)1, "app_id"),
    USER_ID((short)2, "user_id"),
    PROVIDER_USER_ID((short)3, "provider_user_id"),
    CONVERSATION_ID((short)4, "conversation_id"),
    STREAM_ID((short)5, "stream_id"),
    CONTENT_TYPE((short)6, "content_type"),
    EVENT_BYTES((short)7, "event_bytes"),
    MINIMUM_MESSAGING_VERSION((short)8, "minimum_messaging_version"),
    STREAM_TYPE((short)9, "stream_type"),
    INCLUDE_ANNOUNCEMENTS((short)10, "include_announcements");

    /**
     * Filled once from every constant's field name when the enum loads, so findByName is a plain
     * map lookup that returns null for an unknown or null name.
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
      // Ids outside 1 to 10 reach default and give null, for example findByThriftId(0) or
      // findByThriftId(11).
      switch(fieldId) {
        case 1: // APP_ID
          return APP_ID;
        case 2: // USER_ID
          return USER_ID;
        case 3: // PROVIDER_USER_ID
          return PROVIDER_USER_ID;
        case 4: // CONVERSATION_ID
          return CONVERSATION_ID;
        case 5: // STREAM_ID
          return STREAM_ID;
        case 6: // CONTENT_TYPE
          return CONTENT_TYPE;
        case 7: // EVENT_BYTES
          return EVENT_BYTES;
        case 8: // MINIMUM_MESSAGING_VERSION
          return MINIMUM_MESSAGING_VERSION;
        case 9: // STREAM_TYPE
          return STREAM_TYPE;
        case 10: // INCLUDE_ANNOUNCEMENTS
          return INCLUDE_ANNOUNCEMENTS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null from findByThriftId into an exception, so findByThriftIdOrThrow(11) throws
      // IllegalArgumentException with the message "Field 11 doesn't exist!".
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

  // isset id assignments
  private static final int __MINIMUM_MESSAGING_VERSION_ISSET_ID = 0;
  /**
   * Bit positions inside __isset_bitfield: 0 tracks minimum_messaging_version and 1 tracks
   * include_announcements. A byte has room for eight such positions.
   */
  private static final int __INCLUDE_ANNOUNCEMENTS_ISSET_ID = 1;
  /**
   * Starts at zero, so both primitive optionals begin unset; the constructor's default for
   * include_announcements does not change this byte.
   */
  private byte __isset_bitfield = 0;
  private _Fields[] optionals = {_Fields.MINIMUM_MESSAGING_VERSION,_Fields.STREAM_TYPE,_Fields.INCLUDE_ANNOUNCEMENTS};
  public static final Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> metaDataMap;
  static {
    // Built in an EnumMap keyed by _Fields, so iteration follows declaration order, and wrapped
    // read-only before it is published. The byte 3 or 2 in each entry and the nested type object
    // are passed through as given.
    Map<_Fields, lsdkb.lsdka.lsdka.lsdka.b> tmpMap = new EnumMap<_Fields, lsdkb.lsdka.lsdka.lsdka.b>(_Fields.class);
    tmpMap.put(_Fields.APP_ID, new lsdkb.lsdka.lsdka.lsdka.b("app_id",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID")));
    tmpMap.put(_Fields.USER_ID, new lsdkb.lsdka.lsdka.lsdka.b("user_id",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID")));
    tmpMap.put(_Fields.PROVIDER_USER_ID, new lsdkb.lsdka.lsdka.lsdka.b("provider_user_id",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11)));
    tmpMap.put(_Fields.CONVERSATION_ID, new lsdkb.lsdka.lsdka.lsdka.b("conversation_id",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID")));
    tmpMap.put(_Fields.STREAM_ID, new lsdkb.lsdka.lsdka.lsdka.b("stream_id",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11, "UUID")));
    tmpMap.put(_Fields.CONTENT_TYPE, new lsdkb.lsdka.lsdka.lsdka.b("content_type",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11)));
    tmpMap.put(_Fields.EVENT_BYTES, new lsdkb.lsdka.lsdka.lsdka.b("event_bytes",
        (byte)3,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)11, true)));
    tmpMap.put(_Fields.MINIMUM_MESSAGING_VERSION, new lsdkb.lsdka.lsdka.lsdka.b("minimum_messaging_version",
        (byte)2,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)8)));
    tmpMap.put(_Fields.STREAM_TYPE, new lsdkb.lsdka.lsdka.lsdka.b("stream_type",
        (byte)2,
        new lsdkb.lsdka.lsdka.lsdka.a((byte)16, StreamType.class)));
    tmpMap.put(_Fields.INCLUDE_ANNOUNCEMENTS, new lsdkb.lsdka.lsdka.lsdka.b("include_announcements",
        (byte)2,
        new lsdkb.lsdka.lsdka.lsdka.c((byte)2)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Hands the finished read-only map, keyed to this class, to b.a once when the class loads.
    lsdkb.lsdka.lsdka.lsdka.b.a(BadgeRequest.class, metaDataMap);
  }

  /**
   * include_announcements starts as true, but its presence bit stays clear. Until
   * setIncludeAnnouncementsIsSet(true) is called, isSetIncludeAnnouncements returns false and
   * toString and both writers leave the field out.
   */
  public BadgeRequest() {
    this.include_announcements = true;

  }

  /** Returns true if field app_id is set (has been assigned a value) and false otherwise */
  public boolean isSetAppId() {
    return this.app_id != null;
  }

  /**
   * Passing false clears app_id by nulling it, and passing true does nothing, because presence is
   * just app_id being non-null; the other reference-field setters below follow the same rule.
   */
  public void setAppIdIsSet(boolean value) {
    if (!value) {
      this.app_id = null;
    }
  }

  /** Returns true if field user_id is set (has been assigned a value) and false otherwise */
  public boolean isSetUserId() {
    return this.user_id != null;
  }

  public void setUserIdIsSet(boolean value) {
    if (!value) {
      this.user_id = null;
    }
  }

  /** Returns true if field provider_user_id is set (has been assigned a value) and false otherwise */
  public boolean isSetProviderUserId() {
    return this.provider_user_id != null;
  }

  public void setProviderUserIdIsSet(boolean value) {
    if (!value) {
      this.provider_user_id = null;
    }
  }

  /** Returns true if field conversation_id is set (has been assigned a value) and false otherwise */
  public boolean isSetConversationId() {
    return this.conversation_id != null;
  }

  public void setConversationIdIsSet(boolean value) {
    if (!value) {
      this.conversation_id = null;
    }
  }

  /** Returns true if field stream_id is set (has been assigned a value) and false otherwise */
  public boolean isSetStreamId() {
    return this.stream_id != null;
  }

  public void setStreamIdIsSet(boolean value) {
    if (!value) {
      this.stream_id = null;
    }
  }

  /** Returns true if field content_type is set (has been assigned a value) and false otherwise */
  public boolean isSetContentType() {
    return this.content_type != null;
  }

  public void setContentTypeIsSet(boolean value) {
    if (!value) {
      this.content_type = null;
    }
  }

  /** Returns true if field event_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetEventBytes() {
    return this.event_bytes != null;
  }

  public void setEventBytesIsSet(boolean value) {
    if (!value) {
      this.event_bytes = null;
    }
  }

  /** Returns true if field minimum_messaging_version is set (has been assigned a value) and false otherwise */
  public boolean isSetMinimumMessagingVersion() {
    // Presence is read from bit __MINIMUM_MESSAGING_VERSION_ISSET_ID of __isset_bitfield, not from
    // the int, so a value of 0 can be set and a nonzero value can be unset.
    return lsdkb.lsdka.lsdka.a.a(__isset_bitfield, __MINIMUM_MESSAGING_VERSION_ISSET_ID);
  }

  public void setMinimumMessagingVersionIsSet(boolean value) {
    // Only the flag changes. Assigning the public field directly leaves the flag as it was, so a
    // caller must also call this with true or the value is not written.
    __isset_bitfield = lsdkb.lsdka.lsdka.a.a(__isset_bitfield, __MINIMUM_MESSAGING_VERSION_ISSET_ID, value);
  }

  /** Returns true if field stream_type is set (has been assigned a value) and false otherwise */
  public boolean isSetStreamType() {
    return this.stream_type != null;
  }

  /**
   * Clearing nulls stream_type; this field has no separate bit.
   */
  public void setStreamTypeIsSet(boolean value) {
    if (!value) {
      this.stream_type = null;
    }
  }

  /** Returns true if field include_announcements is set (has been assigned a value) and false otherwise */
  public boolean isSetIncludeAnnouncements() {
    return lsdkb.lsdka.lsdka.a.a(__isset_bitfield, __INCLUDE_ANNOUNCEMENTS_ISSET_ID);
  }

  public void setIncludeAnnouncementsIsSet(boolean value) {
    // Same bit handling at position __INCLUDE_ANNOUNCEMENTS_ISSET_ID; when the flag is cleared,
    // the boolean keeps whatever value it had.
    __isset_bitfield = lsdkb.lsdka.lsdka.a.a(__isset_bitfield, __INCLUDE_ANNOUNCEMENTS_ISSET_ID, value);
  }

  @Override
  public boolean equals(Object that) {
    // Any object that is not a BadgeRequest, including null, is unequal; subclasses pass the
    // instanceof check and are compared field by field.
    if (that == null)
      return false;
    if (that instanceof BadgeRequest)
      return this.fieldsEqual((BadgeRequest)that);
    return false;
  }

  /**
   * For each field, unset on both sides is a match, set on one side only is a mismatch, and set on
   * both compares the values. So two requests with include_announcements flags clear are equal
   * whatever their booleans hold.
   */
  public boolean fieldsEqual(BadgeRequest that) {
    if (that == null)
      return false;

    boolean this_present_app_id = this.isSetAppId();
    boolean that_present_app_id = that.isSetAppId();
    if (this_present_app_id || that_present_app_id) {
      if (!(this_present_app_id && that_present_app_id))
        return false;
      // ByteBuffer.equals compares only the remaining bytes from position to limit, so two buffers
      // over the same array at different positions are unequal.
      if (!this.app_id.equals(that.app_id))
        return false;
    }

    boolean this_present_user_id = this.isSetUserId();
    boolean that_present_user_id = that.isSetUserId();
    if (this_present_user_id || that_present_user_id) {
      if (!(this_present_user_id && that_present_user_id))
        return false;
      if (!this.user_id.equals(that.user_id))
        return false;
    }

    boolean this_present_provider_user_id = this.isSetProviderUserId();
    boolean that_present_provider_user_id = that.isSetProviderUserId();
    if (this_present_provider_user_id || that_present_provider_user_id) {
      if (!(this_present_provider_user_id && that_present_provider_user_id))
        return false;
      if (!this.provider_user_id.equals(that.provider_user_id))
        return false;
    }

    boolean this_present_conversation_id = this.isSetConversationId();
    boolean that_present_conversation_id = that.isSetConversationId();
    if (this_present_conversation_id || that_present_conversation_id) {
      if (!(this_present_conversation_id && that_present_conversation_id))
        return false;
      if (!this.conversation_id.equals(that.conversation_id))
        return false;
    }

    boolean this_present_stream_id = this.isSetStreamId();
    boolean that_present_stream_id = that.isSetStreamId();
    if (this_present_stream_id || that_present_stream_id) {
      if (!(this_present_stream_id && that_present_stream_id))
        return false;
      if (!this.stream_id.equals(that.stream_id))
        return false;
    }

    boolean this_present_content_type = this.isSetContentType();
    boolean that_present_content_type = that.isSetContentType();
    if (this_present_content_type || that_present_content_type) {
      if (!(this_present_content_type && that_present_content_type))
        return false;
      if (!this.content_type.equals(that.content_type))
        return false;
    }

    boolean this_present_event_bytes = this.isSetEventBytes();
    boolean that_present_event_bytes = that.isSetEventBytes();
    if (this_present_event_bytes || that_present_event_bytes) {
      if (!(this_present_event_bytes && that_present_event_bytes))
        return false;
      if (!this.event_bytes.equals(that.event_bytes))
        return false;
    }

    boolean this_present_minimum_messaging_version = this.isSetMinimumMessagingVersion();
    boolean that_present_minimum_messaging_version = that.isSetMinimumMessagingVersion();
    if (this_present_minimum_messaging_version || that_present_minimum_messaging_version) {
      if (!(this_present_minimum_messaging_version && that_present_minimum_messaging_version))
        return false;
      // Primitives are compared only once both flags are set, so values behind clear flags never
      // affect the result.
      if (this.minimum_messaging_version != that.minimum_messaging_version)
        return false;
    }

    boolean this_present_stream_type = this.isSetStreamType();
    boolean that_present_stream_type = that.isSetStreamType();
    if (this_present_stream_type || that_present_stream_type) {
      if (!(this_present_stream_type && that_present_stream_type))
        return false;
      if (!this.stream_type.equals(that.stream_type))
        return false;
    }

    boolean this_present_include_announcements = this.isSetIncludeAnnouncements();
    boolean that_present_include_announcements = that.isSetIncludeAnnouncements();
    if (this_present_include_announcements || that_present_include_announcements) {
      if (!(this_present_include_announcements && that_present_include_announcements))
        return false;
      if (this.include_announcements != that.include_announcements)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns 0. This stays consistent with equals because equal instances share
    // it, and hash-based collections then tell instances apart only through equals.
    return 0;
  }

  @Override
  public int compareTo(Object other) {
    // The cast means a non-BadgeRequest argument throws ClassCastException, and null throws
    // NullPointerException inside compareFields.
    return compareFields((BadgeRequest) other);
  }

  public int compareFields(BadgeRequest other) {
    // Instances of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so for each field in id order an unset value sorts
    // before a set one. If only this object has app_id, TRUE.compareTo(false) gives 1, which is
    // returned at once.
    lastComparison = Boolean.valueOf(isSetAppId()).compareTo(other.isSetAppId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppId()) {
      // d.a compares the values only when both sides are set, because the presence comparison
      // above has already returned if they differ.
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.app_id, other.app_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserId()).compareTo(other.isSetUserId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserId()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.user_id, other.user_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProviderUserId()).compareTo(other.isSetProviderUserId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProviderUserId()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.provider_user_id, other.provider_user_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetConversationId()).compareTo(other.isSetConversationId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConversationId()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.conversation_id, other.conversation_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStreamId()).compareTo(other.isSetStreamId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStreamId()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.stream_id, other.stream_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetContentType()).compareTo(other.isSetContentType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetContentType()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.content_type, other.content_type);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEventBytes()).compareTo(other.isSetEventBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEventBytes()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.event_bytes, other.event_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMinimumMessagingVersion()).compareTo(other.isSetMinimumMessagingVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMinimumMessagingVersion()) {
      // For the primitive optionals, the flags rather than the values decide whether the values
      // are compared at all.
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.minimum_messaging_version, other.minimum_messaging_version);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStreamType()).compareTo(other.isSetStreamType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStreamType()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.stream_type, other.stream_type);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIncludeAnnouncements()).compareTo(other.isSetIncludeAnnouncements());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIncludeAnnouncements()) {
      lastComparison = lsdkb.lsdka.lsdka.d.a(this.include_announcements, other.include_announcements);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field has the same presence on both sides and compares equal.
    return 0;
  }

  @Override
  public void a(h iprot) throws g {
    // Reading: the protocol's B() result picks the factory, its b() builds a new scheme, and that
    // scheme's b delegates to read for this object.
    schemeFactories.get(iprot.B()).b().b(iprot, this);
  }

  @Override
  public void b(h oprot) throws g {
    // Writing uses the same lookup but calls the scheme's a, which delegates to write.
    schemeFactories.get(oprot.B()).b().a(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("BadgeRequest(");
    // first becomes false right after the first item, so every later item is preceded by ", ". The
    // seven non-optional fields are always printed, with "null" when absent.
    boolean first = true;

    sb.append("app_id:");
    if (this.app_id == null) {
      sb.append("null");
    } else {
      sb.append(this.app_id);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("user_id:");
    if (this.user_id == null) {
      sb.append("null");
    } else {
      sb.append(this.user_id);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("provider_user_id:");
    if (this.provider_user_id == null) {
      sb.append("null");
    } else {
      sb.append(this.provider_user_id);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("conversation_id:");
    if (this.conversation_id == null) {
      sb.append("null");
    } else {
      sb.append(this.conversation_id);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("stream_id:");
    if (this.stream_id == null) {
      sb.append("null");
    } else {
      sb.append(this.stream_id);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("content_type:");
    if (this.content_type == null) {
      sb.append("null");
    } else {
      sb.append(this.content_type);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("event_bytes:");
    if (this.event_bytes == null) {
      sb.append("null");
    } else {
      // event_bytes is handed to d.a together with the builder instead of being appended through
      // the buffer's own toString.
      lsdkb.lsdka.lsdka.d.a(this.event_bytes, sb);
    }
    first = false;
    // The three optional fields appear only when set, so a new instance prints no
    // include_announcements entry despite its default of true.
    if (isSetMinimumMessagingVersion()) {
      if (!first) sb.append(", ");
      sb.append("minimum_messaging_version:");
      sb.append(this.minimum_messaging_version);
      first = false;
    }
    if (isSetStreamType()) {
      if (!first) sb.append(", ");
      sb.append("stream_type:");
      if (this.stream_type == null) {
        sb.append("null");
      } else {
        sb.append(this.stream_type);
      }
      first = false;
    }
    if (isSetIncludeAnnouncements()) {
      if (!first) sb.append(", ");
      sb.append("include_announcements:");
      sb.append(this.include_announcements);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Empty body; the standard read and write both call it, and the tuple scheme does not.
   */
  public void validate() throws g {
  }

  /**
   * Java serialization writes this object by passing the stream, wrapped in lsdkd.a and then
   * lsdkb.c, to b, so the serialized form is whatever that write produces; a g is rethrown as
   * IOException with the original as its cause.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      b(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(out)));
    } catch (g te) {
      throw new IOException(te);
    }
  }

  /**
   * Deserializing a Serializable class does not run this class's constructor or field
   * initializers. include_announcements therefore begins false and optionals begins null, and only
   * what the stream carries is filled in.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Clear the isset flags before reading.
      __isset_bitfield = 0;
      a(new lsdkb.lsdka.lsdka.lsdkb.c(new lsdkb.lsdka.lsdka.lsdkd.a(in)));
    } catch (g te) {
      throw new IOException(te);
    }
  }

  /**
   * Each call to b() returns a new scheme object, so reads and writes share no scheme state.
   */
  private static class BadgeRequestStandardSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public BadgeRequestStandardScheme getScheme() {
      return new BadgeRequestStandardScheme();
    }

    @Override
    public lsdkb.lsdka.lsdka.lsdkc.a b() {
      return getScheme();
    }
  }

  private static class BadgeRequestStandardScheme extends lsdkb.lsdka.lsdka.lsdkc.c {

    /**
     * Fields missing from the input keep whatever the struct already held, because nothing here
     * resets them before the loop.
     */
    public void read(h iprot, BadgeRequest struct) throws g {
      iprot.g();
      while (true)
      {
        // Each pass takes one field header, whose b is the type byte and c the field id; a type
        // byte of 0 ends the struct.
        lsdkb.lsdka.lsdka.lsdkb.d schemeField = iprot.i();
        if (schemeField.b == 0) {
          break;
        }
        switch (schemeField.c) {
          case 1: // APP_ID
            // A value is stored only when the type byte matches. Otherwise the type goes to k.a
            // and the field stays as it was; for example, id 9 arriving with type 11 leaves
            // stream_type unchanged.
            if (schemeField.b == 11) {
              struct.app_id = iprot.x();
              struct.setAppIdIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 2: // USER_ID
            if (schemeField.b == 11) {
              struct.user_id = iprot.x();
              struct.setUserIdIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 3: // PROVIDER_USER_ID
            if (schemeField.b == 11) {
              struct.provider_user_id = iprot.w();
              struct.setProviderUserIdIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 4: // CONVERSATION_ID
            if (schemeField.b == 11) {
              struct.conversation_id = iprot.x();
              struct.setConversationIdIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 5: // STREAM_ID
            if (schemeField.b == 11) {
              struct.stream_id = iprot.x();
              struct.setStreamIdIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 6: // CONTENT_TYPE
            if (schemeField.b == 11) {
              struct.content_type = iprot.w();
              struct.setContentTypeIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 7: // EVENT_BYTES
            if (schemeField.b == 11) {
              struct.event_bytes = iprot.x();
              struct.setEventBytesIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 8: // MINIMUM_MESSAGING_VERSION
            if (schemeField.b == 8) {
              // The flag must be set after reading the int, because the int alone cannot show
              // presence.
              struct.minimum_messaging_version = iprot.t();
              struct.setMinimumMessagingVersionIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 9: // STREAM_TYPE
            if (schemeField.b == 8) {
              // setStreamTypeIsSet(true) changes nothing, so stream_type counts as set only if
              // findByValue returned a non-null constant.
              struct.stream_type = StreamType.findByValue(iprot.t());
              struct.setStreamTypeIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          case 10: // INCLUDE_ANNOUNCEMENTS
            if (schemeField.b == 2) {
              struct.include_announcements = iprot.q();
              struct.setIncludeAnnouncementsIsSet(true);
            } else { 
              k.a(iprot, schemeField.b);
            }
            break;
          default:
            // Ids outside 1 to 10 are also passed to k.a with their type byte and not stored.
            k.a(iprot, schemeField.b);
        }
        // iprot.j() runs after every header, matched or not, and iprot.h() runs after the stop
        // header; the order g, then i and j pairs, then h must be kept.
        iprot.j();
      }
      iprot.h();

      // The read validates only after the whole struct has been consumed.
      struct.validate();
    }

    /**
     * Writes fields in id order from 1 to 10 between oprot.a(STRUCT_DESC) and the closing c() and
     * a() calls, each as descriptor, value, then b(). A reference field is skipped when null, and
     * a primitive field when its flag is clear.
     */
    public void write(h oprot, BadgeRequest struct) throws g {
      struct.validate();

      oprot.a(STRUCT_DESC);
      if (struct.app_id != null) {
        oprot.a(APP_ID_FIELD_DESC);
        oprot.a(struct.app_id);
        oprot.b();
      }
      if (struct.user_id != null) {
        oprot.a(USER_ID_FIELD_DESC);
        oprot.a(struct.user_id);
        oprot.b();
      }
      if (struct.provider_user_id != null) {
        oprot.a(PROVIDER_USER_ID_FIELD_DESC);
        oprot.a(struct.provider_user_id);
        oprot.b();
      }
      if (struct.conversation_id != null) {
        oprot.a(CONVERSATION_ID_FIELD_DESC);
        oprot.a(struct.conversation_id);
        oprot.b();
      }
      if (struct.stream_id != null) {
        oprot.a(STREAM_ID_FIELD_DESC);
        oprot.a(struct.stream_id);
        oprot.b();
      }
      if (struct.content_type != null) {
        oprot.a(CONTENT_TYPE_FIELD_DESC);
        oprot.a(struct.content_type);
        oprot.b();
      }
      if (struct.event_bytes != null) {
        oprot.a(EVENT_BYTES_FIELD_DESC);
        oprot.a(struct.event_bytes);
        oprot.b();
      }
      if (struct.isSetMinimumMessagingVersion()) {
        oprot.a(MINIMUM_MESSAGING_VERSION_FIELD_DESC);
        oprot.a(struct.minimum_messaging_version);
        oprot.b();
      }
      // stream_type goes out as the int from getValue, the same int the reader turns back into a
      // constant through findByValue.
      if (struct.stream_type != null) {
        if (struct.isSetStreamType()) {
          oprot.a(STREAM_TYPE_FIELD_DESC);
          oprot.a(struct.stream_type.getValue());
          oprot.b();
        }
      }
      // Written only when its flag is set, so the constructor's true reaches the output only after
      // the flag is set.
      if (struct.isSetIncludeAnnouncements()) {
        oprot.a(INCLUDE_ANNOUNCEMENTS_FIELD_DESC);
        oprot.a(struct.include_announcements);
        oprot.b();
      }
      oprot.c();
      oprot.a();
    }

    @Override
    public void a(h oprot, lsdkb.lsdka.lsdka.c struct) throws g {
      write(oprot, (BadgeRequest) struct);
    }

    @Override
    public void b(h iprot, lsdkb.lsdka.lsdka.c struct) throws g {
      read(iprot, (BadgeRequest) struct);
    }

  }

  /**
   * Like the standard factory, builds a new tuple scheme on each call.
   */
  private static class BadgeRequestTupleSchemeFactory implements lsdkb.lsdka.lsdka.lsdkc.b {
    public BadgeRequestTupleScheme getScheme() {
      return new BadgeRequestTupleScheme();
    }

    @Override
    public lsdkb.lsdka.lsdka.lsdkc.a b() {
      return getScheme();
    }
  }

  /**
   * Writes no field headers, so reader and writer must agree on bit positions 0 to 9 and on the
   * order of values; adding or reordering fields changes both.
   */
  private static class BadgeRequestTupleScheme extends lsdkb.lsdka.lsdka.lsdkc.d<BadgeRequest> {

    @Override
    public void a(h prot, BadgeRequest struct) throws g {
      // The protocol passed in must be an n, or the cast throws ClassCastException.
      n oprot = (n) prot;
      // Bit i is set when the field with id i+1 is present. For example, with only app_id and
      // include_announcements set, bits 0 and 9 are set and just those two values follow.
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
      if (struct.isSetConversationId()) {
        optionals.set(3);
      }
      if (struct.isSetStreamId()) {
        optionals.set(4);
      }
      if (struct.isSetContentType()) {
        optionals.set(5);
      }
      if (struct.isSetEventBytes()) {
        optionals.set(6);
      }
      if (struct.isSetMinimumMessagingVersion()) {
        optionals.set(7);
      }
      if (struct.isSetStreamType()) {
        optionals.set(8);
      }
      if (struct.isSetIncludeAnnouncements()) {
        optionals.set(9);
      }
      // The presence set goes out with width 10 before any value, and the values follow in the
      // same bit order.
      oprot.a(optionals, 10);
      if (struct.isSetAppId()) {
        oprot.a(struct.app_id);
      }
      if (struct.isSetUserId()) {
        oprot.a(struct.user_id);
      }
      if (struct.isSetProviderUserId()) {
        oprot.a(struct.provider_user_id);
      }
      if (struct.isSetConversationId()) {
        oprot.a(struct.conversation_id);
      }
      if (struct.isSetStreamId()) {
        oprot.a(struct.stream_id);
      }
      if (struct.isSetContentType()) {
        oprot.a(struct.content_type);
      }
      if (struct.isSetEventBytes()) {
        oprot.a(struct.event_bytes);
      }
      if (struct.isSetMinimumMessagingVersion()) {
        oprot.a(struct.minimum_messaging_version);
      }
      if (struct.isSetStreamType()) {
        // stream_type is sent as its getValue int, matching the findByValue call on the reading
        // side.
        oprot.a(struct.stream_type.getValue());
      }
      if (struct.isSetIncludeAnnouncements()) {
        oprot.a(struct.include_announcements);
      }
    }

    @Override
    public void b(h prot, BadgeRequest struct) throws g {
      // Same cast requirement as the writer, and b(10) must read the same width the writer used.
      n iprot = (n) prot;
      // Each bit decides whether the next value is consumed, so reading must follow the writer's
      // order exactly; fields whose bits are clear keep their current values.
      BitSet incoming = iprot.b(10);
      if (incoming.get(0)) {
        struct.app_id = iprot.x();
        struct.setAppIdIsSet(true);
      }
      if (incoming.get(1)) {
        struct.user_id = iprot.x();
        struct.setUserIdIsSet(true);
      }
      if (incoming.get(2)) {
        struct.provider_user_id = iprot.w();
        struct.setProviderUserIdIsSet(true);
      }
      if (incoming.get(3)) {
        struct.conversation_id = iprot.x();
        struct.setConversationIdIsSet(true);
      }
      if (incoming.get(4)) {
        struct.stream_id = iprot.x();
        struct.setStreamIdIsSet(true);
      }
      if (incoming.get(5)) {
        struct.content_type = iprot.w();
        struct.setContentTypeIsSet(true);
      }
      if (incoming.get(6)) {
        struct.event_bytes = iprot.x();
        struct.setEventBytesIsSet(true);
      }
      if (incoming.get(7)) {
        struct.minimum_messaging_version = iprot.t();
        struct.setMinimumMessagingVersionIsSet(true);
      }
      if (incoming.get(8)) {
        // As in the standard reader, stream_type counts as present afterwards only if findByValue
        // returned a non-null constant.
        struct.stream_type = StreamType.findByValue(iprot.t());
        struct.setStreamTypeIsSet(true);
      }
      if (incoming.get(9)) {
        struct.include_announcements = iprot.q();
        struct.setIncludeAnnouncementsIsSet(true);
      }
    }
  }

}

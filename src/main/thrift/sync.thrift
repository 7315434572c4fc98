/*
 * Wire structs of the sync service, written from the members the client code calls.
 * Generated into src/main/java with Debian's thrift-compiler 0.17:
 *   thrift -gen java:generated_annotations=suppress -out src/main/java src/main/thrift/sync.thrift
 * EventType is declared so that Event can name it; the generated EventType.java is removed,
 * the built EventType is 002's enum (com.calroto.transport.thrift.sync.EventType).
 * ErrorCode takes its names and numbers from 002's transport/model/ClientErrorCode.
 */
namespace java com.calroto.transport.thrift.sync

typedef binary UUID

enum EventType {
  APPLICATION = 1,
  MEMBER_ADDED = 2,
  MEMBER_REMOVED = 3,
  MESSAGE = 4,
  MESSAGE_DELIVERED = 5,
  MESSAGE_READ = 6,
  UNUSED__METADATA_ADDED = 7,
  UNUSED__METADATA_REMOVED = 8,
  EVENT_DELETED = 9,
  TOMBSTONE = 10,
  STREAM_DELETED = 11,
  SYNC_MUTATION = 12
}

enum ErrorCode {
  UNSPECIFIED_ERROR = 1,
  REQUEST_TIMEOUT = 2,
  INTERNAL_SERVER_ERROR = 3,
  SERVICE_UNAVAILABLE = 4,
  EVENT_NOT_FOUND = 10,
  MEMBER_ID_REQUIRED = 11,
  MEMBER_NOT_FOUND = 12,
  STREAM_DELETED = 13,
  STREAM_NOT_FOUND = 14,
  STREAM_SEQ_CONTENTION = 15,
  TARGET_SEQ_REQUIRED = 16,
  UNAUTHORIZED = 17,
  USER_NOT_FOUND = 18,
  VERSION_INCORRECT = 19,
  VERSION_REQUIRED = 20,
  EVENT_DELETED = 21,
  CONFLICT = 22,
  INVALID_CONTENT = 23,
  CONTENT_NOT_FOUND = 24,
  CLIENT_ID_REQUIRED = 25,
  USER_BLOCKED = 26,
  APP_ID_MALFORMED = 100,
  APP_NOT_FOUND = 101,
  DEVICE_ID_MALFORMED = 102,
  DEVICE_NOT_FOUND = 103,
  EIT_CLAIM_NOT_FOUND = 104,
  EIT_CLAIM_WRONG_TYPE = 105,
  EIT_EXPIRED = 106,
  EIT_HEADER_PARAM_NOT_FOUND = 107,
  EIT_HEADER_PARAM_WRONG_TYPE = 108,
  EIT_HEADER_PARAM_WRONG_VALUE = 109,
  EIT_KEY_DELETED = 110,
  EIT_KEY_DISABLED = 111,
  EIT_KEY_MALFORMED = 112,
  EIT_KEY_NOT_FOUND = 113,
  EIT_MALFORMED_BASE64URL = 114,
  EIT_MALFORMED_JSON = 115,
  EIT_NONCE_NOT_FOUND = 116,
  EIT_NOT_BEFORE = 117,
  EIT_PROVIDER_NOT_BOUND_TO_APP = 118,
  EIT_PROVIDER_NOT_FOUND = 119,
  EIT_SIGNATURE_VERIFICATION_FAILED = 120,
  EIT_USER_BLACKLISTED = 121,
  EIT_WRONG_JWS_PART_COUNT = 122,
  HTTP_HEADER_NOT_FOUND = 123,
  NONCE_LIMIT = 124,
  SESSION_NOT_FOUND = 125,
  DEVICE_ID_REQUIRED = 126,
  HTTP_HEADER_MALFORMED = 127,
  APP_DELETED = 128,
  APP_DISABLED = 129,
  APP_SUSPENDED = 130
}

enum PushType {
  GCM = 1
}

struct Error {
  1: optional ErrorCode code,
  2: optional string message
}

struct Event {
  1: optional EventType type,
  2: optional i32 seq,
  3: optional i32 client_seq,
  4: optional i32 preceding_seq,
  5: optional i64 timestamp,
  6: optional string creator_id,
  7: optional i8 subtype,
  8: optional i32 version,
  9: optional string member_id,
  10: optional i32 target_seq,
  11: optional list<string> content_types,
  12: optional list<binary> inline_content_parts,
  13: optional UUID external_content_id,
  14: optional map<string, binary> transient_metadata
}

struct Stream {
  1: optional UUID stream_id,
  2: optional i32 seq,
  3: optional i32 version,
  4: optional set<string> member_ids
}

struct PushToken {
  1: string token,
  2: PushType type
}

struct Response {
  1: optional Error error,
  2: optional Event event,
  3: optional Stream stream,
  4: optional list<Stream> streams,
  5: optional i32 seq
}

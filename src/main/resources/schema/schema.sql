-- The local database of the sync engine. Times are milliseconds since the epoch; stream ids are
-- the 16 bytes of the UUID. Nothing in Java writes syncable_changes or unprocessed_events: the
-- triggers below log local changes to sync out, and mark fetched events to reconcile.
-- Each trigger is on one line, so that statements split at a semicolon at the end of a line.

CREATE TABLE streams (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    stream_id BLOB UNIQUE,
    seq INTEGER,
    client_seq INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE stream_members (
    stream_database_identifier INTEGER NOT NULL REFERENCES streams (database_identifier) ON DELETE CASCADE,
    member_id TEXT NOT NULL,
    UNIQUE (stream_database_identifier, member_id)
);

CREATE TABLE events (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    stream_database_identifier INTEGER NOT NULL REFERENCES streams (database_identifier) ON DELETE CASCADE,
    type INTEGER NOT NULL,
    subtype INTEGER,
    creator_id TEXT,
    seq INTEGER,
    timestamp INTEGER,
    preceding_seq INTEGER,
    client_seq INTEGER,
    external_content_id BLOB,
    member_id TEXT,
    target_seq INTEGER,
    version INTEGER,
    UNIQUE (stream_database_identifier, seq)
);

CREATE TABLE event_content_parts (
    event_database_identifier INTEGER NOT NULL REFERENCES events (database_identifier) ON DELETE CASCADE,
    event_content_part_id INTEGER NOT NULL,
    type TEXT,
    value BLOB,
    PRIMARY KEY (event_database_identifier, event_content_part_id)
);

CREATE TABLE unprocessed_events (
    event_database_identifier INTEGER PRIMARY KEY REFERENCES events (database_identifier) ON DELETE CASCADE
);

CREATE TABLE conversations (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    object_identifier TEXT NOT NULL UNIQUE,
    stream_database_identifier INTEGER UNIQUE REFERENCES streams (database_identifier) ON DELETE SET NULL,
    deleted_at INTEGER
);

CREATE TABLE conversation_participants (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    conversation_database_identifier INTEGER NOT NULL REFERENCES conversations (database_identifier) ON DELETE CASCADE,
    stream_member_database_identifier INTEGER,
    member_id TEXT NOT NULL,
    created_at INTEGER,
    deleted_at INTEGER,
    seq INTEGER,
    event_database_identifier INTEGER REFERENCES events (database_identifier) ON DELETE SET NULL,
    UNIQUE (conversation_database_identifier, member_id)
);

CREATE TABLE messages (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    object_identifier TEXT NOT NULL UNIQUE,
    conversation_database_identifier INTEGER NOT NULL REFERENCES conversations (database_identifier) ON DELETE CASCADE,
    event_database_identifier INTEGER UNIQUE REFERENCES events (database_identifier) ON DELETE SET NULL,
    user_id TEXT,
    seq INTEGER,
    message_index INTEGER,
    is_draft INTEGER NOT NULL DEFAULT 0,
    deleted_at INTEGER,
    sent_at INTEGER,
    received_at INTEGER
);

CREATE TABLE message_parts (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    message_database_identifier INTEGER NOT NULL REFERENCES messages (database_identifier) ON DELETE CASCADE,
    mime_type TEXT,
    content BLOB,
    url TEXT
);

CREATE TABLE message_recipient_status (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    message_database_identifier INTEGER NOT NULL REFERENCES messages (database_identifier) ON DELETE CASCADE,
    user_id TEXT NOT NULL,
    status INTEGER NOT NULL,
    seq INTEGER,
    UNIQUE (message_database_identifier, user_id)
);

-- Message metadata; transient keys travel with the message's event as its transient metadata.
CREATE TABLE keyed_values (
    database_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    object_type TEXT NOT NULL,
    object_database_identifier INTEGER NOT NULL,
    key_type INTEGER NOT NULL,
    key TEXT NOT NULL,
    value BLOB,
    UNIQUE (object_type, object_database_identifier, key)
);

CREATE TABLE event_transient_metadata (
    event_database_identifier INTEGER NOT NULL REFERENCES events (database_identifier) ON DELETE CASCADE,
    key TEXT NOT NULL,
    value BLOB,
    PRIMARY KEY (event_database_identifier, key)
);

CREATE TABLE syncable_changes (
    change_identifier INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name TEXT NOT NULL,
    row_identifier INTEGER NOT NULL,
    change_type INTEGER NOT NULL
);

CREATE INDEX messages_conversation ON messages (conversation_database_identifier, message_index);

-- Events from the service (with a sequence) wait for reconciliation; local ones get theirs when posted.
CREATE TRIGGER events_fetched AFTER INSERT ON events WHEN NEW.seq IS NOT NULL BEGIN INSERT INTO unprocessed_events (event_database_identifier) VALUES (NEW.database_identifier); END;

-- A conversation made here has no stream yet.
CREATE TRIGGER conversations_created AFTER INSERT ON conversations WHEN NEW.stream_database_identifier IS NULL BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('conversations', NEW.database_identifier, 0); END;

CREATE TRIGGER conversations_deleted AFTER UPDATE OF deleted_at ON conversations WHEN OLD.deleted_at IS NULL AND NEW.deleted_at IS NOT NULL BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('conversations', NEW.database_identifier, 2); END;

-- A participant added here has no stream member yet.
CREATE TRIGGER participants_added AFTER INSERT ON conversation_participants WHEN NEW.stream_member_database_identifier IS NULL BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('conversation_participants', NEW.database_identifier, 0); END;

-- A participant removed by the service gets the removing event with its deletion.
CREATE TRIGGER participants_removed AFTER UPDATE OF deleted_at ON conversation_participants WHEN OLD.deleted_at IS NULL AND NEW.deleted_at IS NOT NULL AND NEW.event_database_identifier IS OLD.event_database_identifier BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('conversation_participants', NEW.database_identifier, 2); END;

-- A message sent here has no sequence yet.
CREATE TRIGGER messages_sent AFTER INSERT ON messages WHEN NEW.seq IS NULL AND NEW.is_draft = 0 BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('messages', NEW.database_identifier, 0); END;

-- A message deleted by the service has its event tombstoned first.
CREATE TRIGGER messages_deleted AFTER UPDATE OF deleted_at ON messages WHEN OLD.deleted_at IS NULL AND NEW.deleted_at IS NOT NULL AND NEW.event_database_identifier IS NOT NULL AND (SELECT type FROM events WHERE database_identifier = NEW.event_database_identifier) <> 10 BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('messages', NEW.database_identifier, 2); END;

-- A receipt made here: delivered or read (status 2 or 3) by someone other than the sender, with no sequence yet.
CREATE TRIGGER receipts_made AFTER INSERT ON message_recipient_status WHEN NEW.seq IS NULL AND NEW.status >= 2 AND NEW.user_id IS NOT (SELECT user_id FROM messages WHERE database_identifier = NEW.message_database_identifier) BEGIN INSERT INTO syncable_changes (table_name, row_identifier, change_type) VALUES ('message_recipient_status', NEW.database_identifier, 0); END;

CREATE TRIGGER receipts_replaced AFTER DELETE ON message_recipient_status BEGIN DELETE FROM syncable_changes WHERE table_name = 'message_recipient_status' AND row_identifier = OLD.database_identifier; END;

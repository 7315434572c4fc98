/*
 * Checks that conversations and messages written through a ChangeableCache are stored in a
 * SyncPersistence database, are announced to the cache listener, queue syncable changes, and load
 * back intact. Every test writes through the send helper, which follows the client's order: insert
 * the conversation if it is new, take the next message index from the database, insert the
 * message, then update the conversation's last message, all in one transaction. A second
 * ChangeableCache over the same persistence reads the stored data back, so those assertions see
 * the database rather than objects already held in memory. The shared changes list records every
 * Change the listener reports, in the order they arrive.
 */
package com.calroto.sdk.internal.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.syncrecon.SyncableChange;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Conversations and messages through the change cache and the database, as the client joins them. */
@RunWith(RobolectricTestRunner.class)
public class ChangeableCachePersistenceTest {
    private SyncPersistence persistence;
    private ChangeableCache cache;
    /**
     * Fills up over a whole test, so a test clears it when it wants to check only the changes that
     * come after that point.
     */
    private final List<Change> changes = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test opens its own database before the cache is built over it.
        persistence = new SyncPersistence(RuntimeEnvironment.getApplication(), "layer.db", true);
        persistence.open();
        cache = new ChangeableCache(persistence);
        // Appends the changes of each event, so index 0 is the first change reported after setUp.
        cache.setListener(event -> changes.addAll(event.getChanges()));
    }

    /** Sends a message the way the client does: a new conversation is inserted first. */
    private MessageImpl send(Conversation conversation, String text) {
        // The conversation insert, the message insert and the conversation update stay in this one
        // transaction until commit.
        ChangeableTransaction t = cache.newTransaction();
        ConversationImpl c = (ConversationImpl) conversation;
        // Only a conversation that is not yet stored gets an id, the sender as a participant, and
        // an insert. A second send to the same conversation skips this block and only adds a
        // message.
        if (c.isNew()) {
            c.setId(ChangeableUri.newConversationUri());
            // Adding the sender after the participants given to newInstance gives the order
            // asserted later, for example "bob" then "alice".
            c.updateAddParticipantImpls(Arrays.asList(new ConversationParticipantImpl("alice")));
            cache.insert(t, c);
        }
        // Takes the highest index already stored for this conversation before the new message is
        // inserted. The first send gets index 0 and the second gets 0 + 1 = 1, as the first test
        // asserts.
        Integer latestIndex = persistence.getMaxMessageIndex(c.getDatabaseId());
        MessageImpl message = (MessageImpl) Message.newInstance(c, new MessagePartImpl("text/plain", text.getBytes()));
        message.setId(ChangeableUri.newMessageUri());
        message.setSentByUserId("alice");
        // The sender's own READ status is checked again after the message is reloaded from the
        // database.
        message.updateRecipientStatus("alice", Message.RecipientStatus.READ, null);
        message.setMessageIndex(latestIndex + 1);
        cache.insert(t, message);
        // The conversation update comes after the message insert in the same transaction, so it
        // refers to a message that is already inserted.
        c.setLastMessage(message);
        cache.update(t, c);
        // Once commit returns, the listener has received the inserts, which the first test reads
        // straight after send.
        t.commit();
        return message;
    }

    /**
     * Turns each queued syncable change into "table TYPE" in the order persistence returns them,
     * so a test can compare whole sequences.
     */
    private List<String> pendingChanges() {
        List<String> pending = new ArrayList<>();
        for (SyncableChange change : persistence.getSyncableChanges()) {
            pending.add(change.getTable().getTableName() + " " + change.getChangeType());
        }
        return pending;
    }

    @Test
    public void aNewConversationAndMessageAreStoredAndAnnounced() {
        Conversation conversation = Conversation.newInstance("bob");
        MessageImpl first = send(conversation, "hi");
        // The conversation insert is reported before the message insert.
        assertEquals(Change.ChangeType.INSERT, changes.get(0).getChangeType());
        assertEquals(conversation, changes.get(0).getObject());
        assertEquals(Change.ChangeType.INSERT, changes.get(1).getChangeType());
        assertEquals(first, changes.get(1).getObject());
        // One conversation row, two participant rows (bob and alice) and one message row. The
        // last-message update adds no entry of its own, because the list must match exactly.
        assertEquals(Arrays.asList("conversations INSERT", "conversation_participants INSERT",
                "conversation_participants INSERT", "messages INSERT"), pendingChanges());

        MessageImpl second = send(conversation, "again");
        assertEquals(Integer.valueOf(0), first.getIndex());
        assertEquals(Integer.valueOf(1), second.getIndex());

        // The new cache holds nothing in memory yet, so everything below is read from the
        // database, and assertNotSame confirms a separate object comes back.
        ChangeableCache fresh = new ChangeableCache(persistence);
        ConversationImpl stored = fresh.getConversation(conversation.getId());
        assertNotSame(conversation, stored);
        assertEquals(Arrays.asList("bob", "alice"), stored.getParticipants());
        assertEquals(Arrays.asList(conversation.getId()), persistence.getAllConversationUris());
        List<MessageImpl> messages = fresh.getMessages(stored);
        assertEquals(2, messages.size());
        assertEquals("hi", new String(messages.get(0).getMessageParts().get(0).getData()));
        assertEquals(first.getId(), messages.get(0).getId());
        assertEquals(Integer.valueOf(1), messages.get(1).getIndex());
        assertEquals(Message.RecipientStatus.READ, messages.get(0).getRecipientStatus().get("alice"));
        // The message loaded by the fresh cache points to the same conversation instance that this
        // cache returned before, not to a second copy.
        assertTrue(stored == fresh.getMessage(second.getId()).getConversation());
    }

    @Test
    public void removalsAndDeletionsKeepDatabaseAndCacheConsistent() {
        // With two invited users, carol can be removed while bob stays.
        ConversationImpl conversation = (ConversationImpl) Conversation.newInstance("bob", "carol");
        MessageImpl first = send(conversation, "one");
        MessageImpl second = send(conversation, "two");
        // Empties the queue so that the next pending check sees only the participant removal.
        persistence.getSyncableChanges().forEach(persistence::deleteSyncableChange);

        // Index 1 is carol, because the participants are bob, carol and then the sender alice.
        ConversationParticipantImpl carol = conversation.getParticipantImpls().get(1);
        // The deletion time is written to the participant row directly, and only then is carol
        // removed from the conversation through the cache.
        carol.setDeletedAt(new Date());
        persistence.updateParticipant(carol);
        ChangeableTransaction t = cache.newTransaction();
        conversation.updateRemoveParticipantImpls(Arrays.asList(carol));
        cache.update(t, conversation);
        t.commit();
        assertEquals(Arrays.asList("bob", "alice"), new ChangeableCache(persistence).getConversation(conversation.getId()).getParticipants());
        // Removing one participant queues exactly one participant delete.
        assertEquals(Arrays.asList("conversation_participants DELETE"), pendingChanges());

        changes.clear();
        t = cache.newTransaction();
        // The message is only flagged as deleted. It still loads from a fresh cache, and isDeleted
        // reports true.
        cache.delete(ChangeableCache.Origin.OUTBOUND, t, first, new Date());
        t.commit();
        assertEquals(Change.ChangeType.DELETE, changes.get(changes.size() - 1).getChangeType());
        assertTrue(new ChangeableCache(persistence).getMessage(first.getId()).isDeleted());

        // Hard-deletes the row of the second message, so only the first message's uri is left for
        // the conversation.
        persistence.deleteMessage(second.getDatabaseId());
        assertEquals(Arrays.asList(first.getId()), persistence.getMessageUrisForConversation(conversation.getDatabaseId()));

        t = cache.newTransaction();
        cache.delete(ChangeableCache.Origin.OUTBOUND, t, conversation, new Date());
        t.commit();
        assertTrue(new ChangeableCache(persistence).getConversation(conversation.getId()).isDeleted());
        // contains is used because other entries may also be queued by this point.
        assertTrue(pendingChanges().contains("conversations DELETE"));

        persistence.deleteConversation(conversation.getDatabaseId());
        assertEquals(new ArrayList<Uri>(), persistence.getAllConversationUris());
        // Once the conversation is deleted, its maximum message index reads as -1.
        assertEquals(-1, persistence.getMaxMessageIndex(conversation.getDatabaseId()).intValue());
    }

    @Test
    public void removingAParticipantWhoIsNotThereIsRefused() {
        ConversationImpl conversation = (ConversationImpl) Conversation.newInstance("bob");
        send(conversation, "hi");
        try {
            // Persistence rejects a removal for someone who is not a member. The other two
            // arguments are passed as null.
            persistence.markConversationParticipantDeleted(conversation.getDatabaseId(), null, null, "mallory");
            fail("absent participant removed");
        } catch (IllegalArgumentException expected) {
        }
        // The conversation's own participant list is left unchanged by the refused call.
        assertFalse(conversation.getParticipants().contains("mallory"));
    }
}

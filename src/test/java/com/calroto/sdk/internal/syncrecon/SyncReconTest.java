/*
 * Runs end-to-end syncs between two users, each with their own database, foreground cache and
 * signed-in transport. All traffic goes through an in-process MessagingService that is started and
 * stopped around each test. User.sync builds a background cache and transaction, links them to the
 * foreground cache through a ChangeableCacheReconciler, starts SyncRecon, and blocks until
 * alertAfterSync hands back the results. Data reaches the other user only after the sender syncs
 * and then the receiver syncs, so the tests always call sync in that order before they look at the
 * service or at the receiver's cache.
 */
package com.calroto.sdk.internal.syncrecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.alerters.SyncAlerter;
import com.calroto.sdk.internal.messaging.ChangeableCache;
import com.calroto.sdk.internal.messaging.ChangeableCacheReconciler;
import com.calroto.sdk.internal.messaging.ChangeableTransaction;
import com.calroto.sdk.internal.messaging.ChangeableUri;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.client.SignedInTransport;
import com.calroto.transport.client.Transport;
import com.calroto.transport.thrift.sync.Event;
import com.calroto.transport.thrift.sync.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two users syncing through the engine and the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class SyncReconTest {
    /**
     * A new service for each test, shared by both users of that test.
     */
    private MessagingService service;

    /** One signed-in user with the engine as the client joins it. */
    private class User implements SyncAlerter {
        final String id;
        final Transport transport;
        final SyncPersistence persistence;
        final ChangeableCache cache;
        /**
         * One engine per user, reused by every sync that user runs.
         */
        final SyncRecon syncRecon = new SyncRecon();
        /**
         * alertAfterSync puts the results here, and sync() waits on this queue for up to 20
         * seconds.
         */
        final LinkedBlockingQueue<SyncRecon.Results> synced = new LinkedBlockingQueue<>();
        /**
         * Filled by the synchronized alertSyncErrors and read by the test once a sync has
         * completed.
         */
        final List<LayerException> errors = new ArrayList<>();

        User(String id) throws Exception {
            this.id = id;
            transport = SignedInTransport.signIn(service, id);
            // The database file is named after the user, so the two users never share storage.
            persistence = new SyncPersistence(RuntimeEnvironment.getApplication(), id + ".db", true);
            persistence.open();
            cache = new ChangeableCache(persistence);
        }

        /** A sync as the client starts it: a background cache reconciled into the foreground one. */
        SyncRecon.Results sync() throws InterruptedException {
            // The sync writes into this background cache, and the reconciler passes its changes to
            // the foreground cache, which is where the tests read results.
            ChangeableCache background = new ChangeableCache(persistence);
            ChangeableTransaction t = background.newTransaction();
            background.setListener(new ChangeableCacheReconciler(background, cache));
            // The engine fills in the fresh Results object and returns it through alertAfterSync.
            syncRecon.sync(new SyncRecon.Contract(250, id, transport, persistence, background, t, this, null),
                    new SyncRecon.Results(), true, true);
            // If the sync has not completed within 20 seconds, poll returns null and the assertion
            // fails.
            SyncRecon.Results results = synced.poll(20, TimeUnit.SECONDS);
            assertNotNull("sync completes", results);
            return results;
        }

        /**
         * Unlike the persistence test's helper, this always creates a new conversation and sets
         * neither a last message nor a read status.
         */
        MessageImpl send(List<String> participants, String text) {
            ChangeableTransaction t = cache.newTransaction();
            ConversationImpl c = (ConversationImpl) Conversation.newInstance(participants);
            c.setId(ChangeableUri.newConversationUri());
            c.updateAddParticipantImpls(Arrays.asList(new ConversationParticipantImpl(id)));
            cache.insert(t, c);
            MessageImpl message = (MessageImpl) Message.newInstance(c, new MessagePartImpl("text/plain", text.getBytes()));
            message.setId(ChangeableUri.newMessageUri());
            message.setSentByUserId(id);
            // The new message gets the next index after the highest one stored for this
            // conversation.
            message.setMessageIndex(persistence.getMaxMessageIndex(c.getDatabaseId()) + 1);
            cache.insert(t, message);
            t.commit();
            return message;
        }

        /**
         * Fails unless the foreground cache holds exactly one conversation with exactly one
         * message.
         */
        MessageImpl onlyMessage() {
            List<ConversationImpl> conversations = cache.getAllConversations();
            assertEquals(1, conversations.size());
            List<MessageImpl> messages = cache.getMessages(conversations.get(0));
            assertEquals(1, messages.size());
            return messages.get(0);
        }

        @Override public void alertBeforeSync() { }
        @Override public void alertAfterSync(SyncRecon.Results results) { synced.add(results); }
        @Override public synchronized void alertSyncErrors(List<LayerException> errors) { this.errors.addAll(errors); }
    }

    @Before
    public void setUp() throws Exception {
        service = new MessagingService();
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void aConversationAndItsMessageTravelBetweenTwoUsers() throws Exception {
        User alice = new User("alice");
        User bob = new User("bob");

        MessageImpl sent = alice.send(Arrays.asList("bob"), "hi");
        alice.sync();
        // After alice's sync, the service has one stream visible to bob, and both users are
        // members of it.
        List<UUID> streams = service.getStreamIds("bob");
        assertEquals(1, streams.size());
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), service.getMembers(streams.get(0)));
        List<Event> events = service.getEvents(streams.get(0));
        // The member being added is recorded before the message, and the message event carries the
        // text bytes inline.
        assertEquals(EventType.MEMBER_ADDED, events.get(0).getType());
        assertEquals(EventType.MESSAGE, events.get(1).getType());
        assertEquals("hi", new String(org.apache.thrift.TBaseHelper.byteBufferToByteArray(events.get(1).getInline_content_parts().get(0))));
        // The sync replaces the local id of the same object alice holds with a permanent uri built
        // from the stream id and sequence 1.
        assertEquals(ChangeableUri.permMessageUri(streams.get(0), 1), sent.getId());
        assertEquals(Integer.valueOf(1), sent.getSeq());

        // Bob's sync pulls the stream into his foreground cache through the reconciler.
        bob.sync();
        MessageImpl received = bob.onlyMessage();
        assertEquals(sent.getId(), received.getId());
        assertEquals("alice", received.getSentByUserId());
        assertEquals("hi", new String(received.getMessageParts().get(0).getData()));
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(received.getConversation().getParticipants()));
        assertEquals(ChangeableUri.permConversationUri(streams.get(0)), received.getConversation().getId());
    }

    @Test
    public void readReceiptsAndDeletionsTravelTheSameWay() throws Exception {
        User alice = new User("alice");
        User bob = new User("bob");
        MessageImpl sent = alice.send(Arrays.asList("bob"), "hi");
        alice.sync();
        bob.sync();

        MessageImpl received = bob.onlyMessage();
        // Bob marks the message read and syncs, then alice syncs, so the READ status for bob
        // reaches her copy of the message.
        ChangeableTransaction t = bob.cache.newTransaction();
        received.updateRecipientStatus("bob", Message.RecipientStatus.READ, null);
        bob.cache.update(t, received);
        t.commit();
        bob.sync();
        alice.sync();
        assertEquals(Message.RecipientStatus.READ, alice.cache.getMessage(sent.getId()).getRecipientStatus().get("bob"));

        t = alice.cache.newTransaction();
        // Alice deletes her message and syncs, then bob syncs. His copy is kept but flagged as
        // deleted.
        alice.cache.delete(ChangeableCache.Origin.OUTBOUND, t, alice.cache.getMessage(sent.getId()), new Date());
        t.commit();
        alice.sync();
        bob.sync();
        assertTrue(bob.cache.getMessage(sent.getId()).isDeleted());
    }

    @Test
    public void aTransportFailureIsReportedAndTheNextSyncCompletes() throws Exception {
        User alice = new User("alice");
        User bob = new User("bob");
        alice.send(Arrays.asList("bob"), "hi");
        alice.sync();

        // Points bob's transport at a sync URL on localhost port 1 so his sync fails. The sync
        // still completes, and the failure is reported through alertSyncErrors as TRANSPORT_ERROR.
        bob.transport.setConfig(SignedInTransport.config(service, "http://localhost:1/sync/"));
        bob.sync();
        assertFalse("error reported", bob.errors.isEmpty());
        assertEquals(LayerException.Type.TRANSPORT_ERROR, bob.errors.get(0).getType());

        // Clears the errors from the failed sync so that the check after the next sync sees only
        // new errors.
        bob.errors.clear();
        // Restores the service's real sync URL, and the next sync then delivers the message
        // without errors.
        bob.transport.setConfig(SignedInTransport.config(service, service.getSyncUrl()));
        bob.sync();
        assertTrue(bob.errors.isEmpty());
        assertEquals("hi", new String(bob.onlyMessage().getMessageParts().get(0).getData()));
    }
}

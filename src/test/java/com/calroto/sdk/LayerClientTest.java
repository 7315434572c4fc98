/*
 * Drives LayerClient through its public calls against a MessagingService started anew for each
 * test: argument checks, refusal before sign-in, disconnecting and reconnecting, challenge
 * authentication, sending and listing, participant changes, read receipts, both deletion modes and
 * push metadata. setUp stores the device id and the service's endpoint URLs, then builds a client
 * whose listeners record into the shared calls list and answer every challenge as alice. Tests
 * wait with await, which pumps the main looper, and signIn must come before any data call. Bob's
 * side is played through SignedInTransport, which posts events straight to the service.
 */
package com.calroto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.internal.receivers.LayerReceiver;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.stubs.MessagingService;
import com.calroto.transport.client.SignedInTransport;
import com.calroto.transport.config.ConfigResolver;
import com.calroto.transport.messaging.Event;
import com.calroto.transport.thrift.sync.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The client's jobs, through LayerClient, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class LayerClientTest {
    private MessagingService service;
    private LayerClient client;
    private final UUID appId = UUID.randomUUID();
    /**
     * Synchronized because the callbacks append while the test thread reads; entries are the plain
     * names tests search for, such as "authenticated alice".
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled only when a test registers a ChangeRecorder with it.
     */
    private final List<LayerChange> changes = Collections.synchronizedList(new ArrayList<LayerChange>());

    /** The host's part: the device id, and the stored config pointing at the stand-in. */
    @Before
    public void setUp() throws Exception {
        service = new MessagingService();
        service.start();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Committed before the client is built, the same order the host app keeps in Example.
        context.getSharedPreferences("client_config", Context.MODE_PRIVATE).edit()
                .putString(ConfigResolver.AUTHENTICATION_URL_KEY, service.getAuthenticationUrl())
                .putString(ConfigResolver.CERTIFICATES_URL_KEY, service.getCertificatesUrl())
                .putString(ConfigResolver.SYNC_URL_KEY, service.getSyncUrl())
                .commit();
        // The appId field keeps the id so aNullAppIdIsRefused can check it comes back from
        // getAppId.
        client = LayerClient.newInstance(context, appId, null);
        client.registerConnectionListener(new LayerConnectionListener() {
            @Override public void onConnectionConnected(LayerClient c) { calls.add("connected"); }
            @Override public void onConnectionDisconnected(LayerClient c) { calls.add("disconnected"); }
            @Override public void onConnectionError(LayerClient c, LayerException e) { calls.add("connection error"); }
        });
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            @Override public void onAuthenticationChallenge(LayerClient c, String nonce) {
                calls.add("challenge");
                // Every challenge is answered with a token the service makes for alice from this
                // nonce, so signIn always ends with "authenticated alice".
                c.answerAuthenticationChallenge(service.identityToken("alice", nonce));
            }
            @Override public void onAuthenticated(LayerClient c, String userId) { calls.add("authenticated " + userId); }
            @Override public void onDeauthenticated(LayerClient c) { calls.add("deauthenticated"); }
            @Override public void onAuthenticationError(LayerClient c, LayerException e) { calls.add("authentication error"); }
        });
    }

    @After
    public void tearDown() {
        // Each test gets its own service instance, so nothing carries over from one test to the
        // next.
        service.stop();
    }

    /** Runs the main thread's queue until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, the ten seconds named in the assertion message.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more drain after the loop delivers callbacks queued during the last sleep, so the
        // assertions that follow see them.
        ShadowLooper.idleMainLooper();
        assertTrue("condition within 10 s", condition.getAsBoolean());
    }

    private void signIn() throws InterruptedException {
        client.connect();
        client.authenticate();
        // Waits on the recorded callback rather than isAuthenticated, so the listener has also run
        // before the test goes on.
        await(() -> calls.contains("authenticated alice"));
    }

    private Message send(Conversation conversation, String text) {
        Message message = Message.newInstance(conversation, new MessagePartImpl("text/plain", text.getBytes()));
        client.sendMessage(message);
        return message;
    }

    /**
     * Tests that read service state, such as stream ids or members, wait on this first.
     */
    private static boolean synced(Message message) {
        return message.isSent();
    }

    /** Change events are delivered by reflection, to a public class. */
    public static class ChangeRecorder implements LayerChangeEventListener {
        private final List<LayerChange> changes;

        ChangeRecorder(List<LayerChange> changes) {
            this.changes = changes;
        }

        /**
         * Appends all the changes of each event, in their order, to the shared list.
         */
        @Override
        public void onEventMainThread(LayerChangeEvent event) {
            changes.addAll(event.getChanges());
        }
    }

    @Test
    public void aNullAppIdIsRefused() {
        try {
            LayerClient.newInstance(RuntimeEnvironment.getApplication(), null, null);
            fail("client without app id");
        } catch (IllegalArgumentException expected) {
        }
        // The refused call leaves the client built in setUp untouched, still holding its own app
        // id.
        assertEquals(appId, client.getAppId());
    }

    @Test
    public void dataCallsBeforeAuthenticationAreRefused() {
        // Both a read and a send fail with type NOT_AUTHENTICATED before signIn, as a thrown
        // LayerException rather than an empty result.
        try {
            client.getConversations();
            fail("conversations listed unauthenticated");
        } catch (LayerException e) {
            assertEquals(LayerException.Type.NOT_AUTHENTICATED, e.getType());
        }
        try {
            client.sendMessage(Message.newInstance(Conversation.newInstance("bob"), new MessagePartImpl("text/plain", "x".getBytes())));
            fail("message sent unauthenticated");
        } catch (LayerException e) {
            assertEquals(LayerException.Type.NOT_AUTHENTICATED, e.getType());
        }
    }

    /** Bob answers the first message of the conversation's stream. */
    private int replyFromBob(UUID stream) throws Exception {
        Event reply = new Event();
        reply.setType(EventType.MESSAGE);
        // Preceding sequence 1 places the reply after the stream's first event; the returned int
        // is the sequence the service gives it, used later as the read target.
        reply.setPreceding_seq(1);
        reply.setClient_seq(0);
        reply.setContent_types(Arrays.asList("text/plain"));
        reply.setInlineContentPartBytes(Arrays.asList("hello".getBytes()));
        // Bob signs in through his own transport, so the reply reaches the service without going
        // through alice's client.
        return SignedInTransport.signIn(service, "bob").postEvent(stream, reply);
    }

    /** Signed in with a conversation with Bob and push open, the client disconnects; Bob replies meanwhile. */
    private Conversation disconnectWhileBobReplies() throws Exception {
        signIn();
        assertTrue(client.isConnected());
        Conversation conversation = Conversation.newInstance("bob");
        Message first = send(conversation, "hi");
        // At least one push must be open for alice, so a count above 1 later proves a new push
        // after reconnecting.
        await(() -> synced(first) && service.getPushCount("alice") > 0);
        client.disconnect();
        await(() -> calls.contains("disconnected") && !client.isConnected());
        // Bob has only this conversation's stream, so index 0 is it.
        replyFromBob(service.getStreamIds("bob").get(0));
        // The reply was posted while disconnected, so it can reach alice only after a reconnect.
        assertFalse("push stays closed", client.isConnected());
        return conversation;
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        Conversation conversation = disconnectWhileBobReplies();
        client.connect();
        // A push count above 1 shows a fresh push connection was opened.
        await(() -> client.isConnected() && service.getPushCount("alice") > 1);
        // Two messages, "hi" and bob's reply, show the reply missed while disconnected was
        // fetched.
        await(() -> client.getMessages(conversation).size() == 2);
    }

    @Test
    public void reconnectsWhenTheNetworkReturns() throws Exception {
        Conversation conversation = disconnectWhileBobReplies();
        // Handing a connectivity broadcast straight to the receiver is enough to reconnect, with
        // no call to connect.
        new LayerReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> client.isConnected() && client.getMessages(conversation).size() == 2);
    }

    @Test
    public void authenticatesByChallengeAndDeauthenticates() throws Exception {
        signIn();
        // indexOf finds the first entry of each, so the challenge must be recorded, and before
        // "authenticated alice".
        assertTrue(calls.indexOf("challenge") >= 0 && calls.indexOf("challenge") < calls.indexOf("authenticated alice"));
        assertTrue(client.isAuthenticated());
        assertEquals("alice", client.getAuthenticatedUserId());
        client.deauthenticate();
        // Deauthentication reports back through the listener asynchronously, so isAuthenticated is
        // checked only after the callback.
        await(() -> calls.contains("deauthenticated"));
        assertFalse(client.isAuthenticated());
    }

    @Test
    public void sendsAMessageInANewConversationAndListsIt() throws Exception {
        signIn();
        List<String> sync = Collections.synchronizedList(new ArrayList<String>());
        // Registered after signIn, so "before" and "after" come from the sync that the send below
        // starts.
        client.registerSyncListener(new LayerSyncListener() {
            @Override public void onBeforeSync(LayerClient c) { sync.add("before"); }
            @Override public void onSyncProgress(LayerClient c, int progress) { }
            @Override public void onAfterSync(LayerClient c) { sync.add("after"); }
            @Override public void onSyncError(LayerClient c, List<LayerException> errors) { sync.add("error"); }
        });
        // ChangeRecorder must be a public class because events are delivered to it by reflection.
        client.registerEventListener(new ChangeRecorder(changes));
        try {
            // A message with an empty part list is refused at send time, synchronously.
            client.sendMessage(Message.newInstance(Conversation.newInstance("bob"), new ArrayList<>()));
            fail("message without parts sent");
        } catch (IllegalArgumentException expected) {
        }
        List<String> crowd = new ArrayList<>();
        // 25 named users plus alice make 26 participants, which the client refuses at once.
        for (int i = 0; i < 25; i++) crowd.add("user" + i);
        try {
            send(Conversation.newInstance(crowd), "hi");
            fail("message to 26 participants sent");
        } catch (IllegalArgumentException expected) {
        }

        Conversation conversation = Conversation.newInstance("bob");
        Message message = send(conversation, "hi");
        await(() -> synced(message));
        // "after" must come later than the first "before"; if "after" is missing, lastIndexOf
        // gives -1 and the wait fails.
        await(() -> sync.contains("before") && sync.lastIndexOf("after") > sync.indexOf("before"));
        // Compares by identity: the INSERT change must carry the very message object that was
        // sent.
        assertTrue(changes.stream().anyMatch(c -> c.getChangeType() == LayerChange.Type.INSERT && c.getObject() == message));

        assertEquals(Arrays.asList(conversation.getId()), client.getConversationIds());
        assertEquals(conversation, client.getConversation(conversation.getId()));
        assertEquals(Arrays.asList(conversation), client.getConversations());
        assertEquals(Arrays.asList(conversation), client.getConversations(Arrays.asList(conversation.getId())));
        assertEquals(Arrays.asList(conversation), client.getConversationsWithParticipants(Arrays.asList("bob")));
        assertEquals(Arrays.asList(message.getId()), client.getMessageIds(conversation));
        assertEquals(Arrays.asList(message), client.getMessages(conversation));
        assertEquals(message, client.getMessage(message.getId()));
        assertEquals(Arrays.asList(message), client.getMessages(Arrays.asList(message.getId())));
        assertEquals("hi", new String(client.getMessage(message.getId()).getMessageParts().get(0).getData()));
        // The service's stream has exactly alice and bob as members.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), service.getMembers(service.getStreamIds("bob").get(0)));

        Message toCarol = send(Conversation.newInstance("carol"), "hi");
        await(() -> synced(toCarol));
        // The conversation with carol does not show up when filtering by bob, so the filter
        // matches on participants.
        assertEquals(Arrays.asList(conversation), client.getConversationsWithParticipants(Arrays.asList("bob")));
    }

    @Test
    public void addsAndRemovesParticipants() throws Exception {
        signIn();
        Conversation conversation = Conversation.newInstance("bob");
        Message first = send(conversation, "hi");
        await(() -> synced(first));
        client.addParticipants(conversation, Arrays.asList("carol"));
        UUID stream = service.getStreamIds("bob").get(0);
        // Adding is asynchronous; the wait is on the service's member set, not on the local
        // conversation.
        await(() -> service.getMembers(stream).contains("carol"));
        client.removeParticipants(conversation, Arrays.asList("bob"));
        await(() -> !service.getMembers(stream).contains("bob"));
        // Compared as sets, so participant order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("alice", "carol")), new HashSet<>(client.getConversation(conversation.getId()).getParticipants()));
    }

    @Test
    public void marksAnotherUsersMessageRead() throws Exception {
        // Taken before signIn so each message's sent and received times must fall between start
        // and end.
        Date start = new Date();
        signIn();
        Conversation conversation = Conversation.newInstance("bob");
        Message first = send(conversation, "hi");
        await(() -> synced(first));
        UUID stream = service.getStreamIds("bob").get(0);
        // Push for alice is open before bob replies.
        await(() -> service.getPushCount("alice") > 0);
        // The MESSAGE_READ event checked below must target exactly this sequence.
        int seq = replyFromBob(stream);
        await(() -> client.getMessages(conversation).size() == 2);
        Message received = client.getMessages(conversation).get(1);
        assertEquals("bob", received.getSentByUserId());
        Date end = new Date();
        for (Message m : client.getMessages(conversation)) {
            for (Date time : Arrays.asList(m.getSentAt(), m.getReceivedAt())) {
                assertTrue("sent and received within the test", !time.before(start) && !time.after(end));
            }
        }
        // Delivery to alice is recorded before the message is marked read.
        await(() -> received.getRecipientStatus().get("alice") == Message.RecipientStatus.DELIVERED);
        client.markMessageAsRead(received);
        await(() -> service.getEvents(stream).stream().anyMatch(e -> e.getType() == EventType.MESSAGE_READ && e.getTarget_seq() == seq));
        assertEquals(Message.RecipientStatus.READ, received.getRecipientStatus("alice"));
        // carol is not a participant, so her status comes back as null.
        assertEquals(null, received.getRecipientStatus("carol"));
    }

    @Test
    public void deletesMessagesInBothModes() throws Exception {
        signIn();
        Conversation conversation = Conversation.newInstance("bob");
        Message local = send(conversation, "one");
        Message everywhere = send(conversation, "two");
        await(() -> synced(local) && synced(everywhere));
        UUID stream = service.getStreamIds("bob").get(0);

        // LOCAL deletion hides the message here; only the other message stays in the id list.
        client.deleteMessage(local, LayerClient.DeletionMode.LOCAL);
        await(() -> local.isDeleted());
        assertEquals(Arrays.asList(everywhere.getId()), client.getMessageIds(conversation));
        client.deleteMessage(everywhere, LayerClient.DeletionMode.ALL_PARTICIPANTS);
        await(() -> service.getEvents(stream).stream().anyMatch(e -> e.getType() == EventType.EVENT_DELETED));
        assertTrue(client.getMessage(everywhere.getId()).isDeleted());
        // No EVENT_DELETED targets the locally deleted message's index, so the LOCAL mode sent
        // nothing to the service.
        assertFalse(service.getEvents(stream).stream().anyMatch(e -> e.getType() == EventType.EVENT_DELETED && e.getTarget_seq() == local.getIndex()));
    }

    @Test
    public void deletesConversationsInBothModes() throws Exception {
        signIn();
        Conversation local = Conversation.newInstance("bob");
        Conversation everywhere = Conversation.newInstance("carol");
        Message first = send(local, "one");
        Message second = send(everywhere, "two");
        await(() -> synced(first) && synced(second));

        client.deleteConversation(local, LayerClient.DeletionMode.LOCAL);
        await(() -> local.isDeleted());
        // The stream stays, so a later sync may bring the conversation back, without its messages
        assertTrue(client.getMessageIds(local).isEmpty());
        assertTrue(client.getConversationIds().contains(everywhere.getId()));
        // Bob still has one stream, since the LOCAL deletion removed nothing on the service.
        assertEquals(1, service.getStreamIds("bob").size());

        client.deleteConversation(everywhere, LayerClient.DeletionMode.ALL_PARTICIPANTS);
        // ALL_PARTICIPANTS removes carol's stream on the service, leaving alice only the stream
        // shared with bob.
        await(() -> service.getStreamIds("alice").size() == 1);
        assertTrue(client.getConversation(everywhere.getId()).isDeleted());
    }

    @Test
    public void setsPushMetadataAndRefusesOtherKeys() throws Exception {
        signIn();
        Conversation conversation = Conversation.newInstance("bob");
        Message message = Message.newInstance(conversation, new MessagePartImpl("text/plain", "hi".getBytes()));
        Map<String, String> metadata = new HashMap<>();
        metadata.put(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey(), "Alice: hi");
        metadata.put(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey(), "ding");
        client.setMetadata(message, metadata);
        // After this second call only the alert key reaches the service; the sound key set by the
        // first call is asserted absent below.
        client.setMetadata(message, Collections.singletonMap(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey(), "Alice: hi"));
        client.sendMessage(message);
        await(() -> synced(message));
        // The event at index 1 of bob's stream is read as the sent message.
        com.calroto.transport.thrift.sync.Event sent = service.getEvents(service.getStreamIds("bob").get(0)).get(1);
        // Transient metadata values are byte buffers, turned back into text to compare.
        assertEquals("Alice: hi", new String(org.apache.thrift.TBaseHelper.byteBufferToByteArray(
                sent.getTransient_metadata().get(Message.ReservedMetadataKeys.PushNotificationAlertMessageKey.getKey()))));
        assertFalse(sent.getTransient_metadata().containsKey(Message.ReservedMetadataKeys.PushNotificationSoundNameKey.getKey()));

        Message other = Message.newInstance(conversation, new MessagePartImpl("text/plain", "x".getBytes()));
        Map<String, String> arbitrary = new HashMap<>();
        arbitrary.put("color", "blue");
        // setMetadata takes any key; the refusal only comes at sendMessage, as
        // IllegalArgumentException.
        client.setMetadata(other, arbitrary);
        try {
            client.sendMessage(other);
            fail("arbitrary metadata sent");
        } catch (IllegalArgumentException expected) {
        }
    }
}

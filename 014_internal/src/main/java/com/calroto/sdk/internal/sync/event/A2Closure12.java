/*
 * Applies sequence numbers, given as a map from sync event to integer, to those events and
 * persists them. Each event gets its seq set and recorded in sync persistence. Depending on its
 * type, the seq is also stored as an object seq, or attached as a new part to the message looked
 * up for the event. In that second case the message's conversation is queued for one batch reindex
 * after the loop. Once all entries are processed, it reports step 7 complete with the map's events
 * and, only if that call returns true, calls access$600 on the syncer.
 */
package com.calroto.sdk.internal.sync.event;

import android.net.Uri;

import com.calroto.sdk.internal.model.impl.Message2;
import com.calroto.sdk.internal.model.impl.Conversation2;
import com.calroto.sdk.internal.model.MessageParts;
import com.calroto.sdk.internal.util.ConversationIndexer;
import com.calroto.transport.client.SyncEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class A2Closure12 implements EventSyncer.EventSyncStep {
    /**
     * Raw map whose entries are cast to SyncEvent keys and Integer values; other types fail with
     * ClassCastException, and a null value fails at intValue.
     */
    final Map eventSeqs;
    final EventSyncer syncer;

    A2Closure12(EventSyncer syncer, Map eventSeqs) {
        this.syncer = syncer;
        this.eventSeqs = eventSeqs;
    }

    @Override
    public final void execute() {
        // Assign seqs to their events
        List<Conversation2> conversationsToReindex = new LinkedList<Conversation2>();
        for (Iterator iterator = eventSeqs.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Map.Entry<SyncEvent, Integer> entry1;
            SyncEvent event = (entry1 = entry).getKey();
            Integer seq = entry1.getValue();
            event.setSeq(seq.intValue());

            // Save the event
            syncer.dependencies.getSyncPersistence().putEventSeq(event.getId(), seq);

            int[] is = EventSyncer$6.$SwitchMap$com$layer$transport$thrift$EventType;
            SyncEvent current = event;
            // The event type's ordinal is looked up in a table from EventSyncer$6 to pick the
            // case; types mapping to anything but 2, 3 or 4 only get the event seq saved above.
            switch (is[event.type.ordinal()]) {
                case 2:
                    syncer.dependencies.getSyncPersistence().putObjectSeq(event.getId(), seq);
                    break;

                case 3:
                    syncer.dependencies.getSyncPersistence().putObjectSeq(event.getId(), seq);
                    break;

                case 4:
                    // Attach the seq to the message and queue its conversation for reindexing
                    Uri messageUri = syncer.dependencies.getSyncPersistence().getMessageUri(event.getId());
                    // Expects the content store to hold a Message2 at the URI recorded for this
                    // event; the payload becomes a new part carrying the same seq that is then set
                    // on the message before saving.
                    Message2 message;
                    (message = (Message2) syncer.dependencies.getContentPersistence().get(messageUri))
                            .addPart(MessageParts.create(event.getPayload(), seq));
                    message.setSeq(seq);
                    syncer.dependencies.getContentPersistence().save(syncer.dependencies.getDatabase(), message);

                    // Each conversation is queued once, compared with equals, so several messages
                    // in one conversation cause a single reindex.
                    if (!conversationsToReindex.contains(message.getConversation())) {
                        conversationsToReindex.add((Conversation2) message.getConversation());
                    }

                    break;

                default:
                    break;
            }
        }

        // Reindexing runs once, after every entry has been saved, even when the list is empty.
        ConversationIndexer.reindex(conversationsToReindex, syncer.dependencies.getSyncPersistence(),
                syncer.dependencies.getContentPersistence(), syncer.dependencies.getDatabase());

        if (!syncer.completeStep(7, eventSeqs.keySet())) return;
        EventSyncer.access$600(syncer);
    }
}

/*
 * Applies fetched sequence numbers to events. For each event it sets the sequence on the object
 * and in the sync store, then branches on the event type through the shared switch map. Types
 * mapped to 2 or 3 get applyEventSequence in the sync store. Type 4 gives the linked message an id
 * built from the stream id and sequence, stores the message, and queues its conversation once.
 * Afterwards the queued conversations are reindexed and the event set is reported with code 7; a
 * true result leads to continueAfterEventUpdate.
 */
package com.calroto.sdk.internal.sync;

import android.net.Uri;

import com.calroto.sdk.internal.util.MessageIndexer;
import com.calroto.sdk.internal.model.IdUtils;
import com.calroto.sdk.internal.conversation.ConversationImpl;
import com.calroto.sdk.internal.model.conversation.MessageImpl;
import com.calroto.transport.event.Event;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class SyncCoordinator$12 implements SyncCoordinator.SyncStep {
  final Map sequencesByEvent;
  final SyncCoordinator coordinator;

  SyncCoordinator$12(SyncCoordinator coordinator, Map map) {
    this.coordinator = coordinator;
    sequencesByEvent = map;
  }

  @Override
  public final void run() {
    List<ConversationImpl> conversationsToReindex = new LinkedList<ConversationImpl>();
    for (Iterator iterator = sequencesByEvent.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iterator.next();
      Map.Entry<Event, Integer> entry1;
      Event event = (entry1 = entry).getKey();
      Integer seq = entry1.getValue();
      event.setSequence(seq.intValue());
      coordinator.dependencies.getSyncStore().setEventSequence(event.getDatabaseId(), seq);

      int[] is = SyncCoordinator$6.$SwitchMap$com$layer$transport$thrift$EventType;
      Event event2 = event;
      // Types mapped to any other value only get the sequence stored above.
      switch (is[event.type.ordinal()]) {
        case 2:
          coordinator.dependencies.getSyncStore().applyEventSequence(event.getDatabaseId(), seq);
          continue;
        case 3:
          coordinator.dependencies.getSyncStore().applyEventSequence(event.getDatabaseId(), seq);
          continue;
        case 4:
          Uri messageUri = coordinator.dependencies.getSyncStore().getMessageUri(event.getDatabaseId());
          MessageImpl message;
          (message = (MessageImpl) coordinator.dependencies.getObjectStore().getObject(messageUri)).updateMessageId(IdUtils.messageId(event.getStreamId(), seq));
          message.setSequence(seq);
          coordinator.dependencies.getObjectStore().updateObject(coordinator.dependencies.getActor(), message);
          // The contains check keeps each conversation in the list once, so reindexMessages gets
          // no duplicates.
          if (!conversationsToReindex.contains(message.getConversation())) {
            conversationsToReindex.add((ConversationImpl) message.getConversation());
          }
      }
    }

    MessageIndexer.reindexMessages(conversationsToReindex, coordinator.dependencies.getSyncStore(), coordinator.dependencies.getObjectStore(), coordinator.dependencies.getActor());
    if (!coordinator.notifyStep(7, sequencesByEvent.keySet())) {
      return;
    }
    SyncCoordinator.continueAfterEventUpdate(coordinator);
  }
}

/*
 * Applies posted stream ids to local conversations. For each stream it loads the linked
 * conversation, sets its stream id and an id derived from that stream id, and stores it. It then
 * saves the streams and reports code 4 with true. On a true result it continues with
 * continueAfterStreamUpdate.
 */
package com.calroto.sdk.internal.sync;

import android.net.Uri;

import com.calroto.sdk.internal.model.IdUtils;
import com.calroto.sdk.internal.conversation.ConversationImpl;
import com.calroto.transport.event.Stream;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

final class SyncCoordinator$9 implements SyncCoordinator.SyncStep {
  final Queue streams;
  final SyncCoordinator coordinator;

  SyncCoordinator$9(SyncCoordinator coordinator, Queue queue) {
    this.coordinator = coordinator;
    streams = queue;
  }

  @Override
  public final void run() {
    for (Iterator iterator = streams.iterator(); iterator.hasNext(); ) {
      Stream stream = (Stream) iterator.next();
      Uri conversationUri = coordinator.dependencies.getSyncStore().getConversationUri(stream.getDatabaseId());
      ConversationImpl conversation;
      (conversation = (ConversationImpl) coordinator.dependencies.getObjectStore().getObject(conversationUri)).updateStreamId(stream.getStreamId());
      conversation.updateId(IdUtils.conversationId(stream.getStreamId()));
      coordinator.dependencies.getObjectStore().updateObject(coordinator.dependencies.getActor(), conversation);
    }

    // saveStreams is given a LinkedList copy of the queue's current contents.
    coordinator.dependencies.getSyncStore().saveStreams((Iterable) new LinkedList(streams));
    if (!coordinator.notifyStep(4, Boolean.valueOf(true))) {
      return;
    }
    SyncCoordinator.continueAfterStreamUpdate(coordinator);
  }
}

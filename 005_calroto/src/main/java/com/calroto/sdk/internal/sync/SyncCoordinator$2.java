/*
 * Reconciles the server's stream list with the local streams. Take a local stream that has a
 * stream id but is absent from the server list, and whose conversation is not already deleted. Its
 * conversation and every undeleted message in it are marked deleted, and the stream is removed
 * from the sync store. The server streams are then saved. Each one whose maxSequence exceeds its
 * previously stored server sequence, or that had no stored sequence, is marked changed. After a
 * true report with code 9, the list goes to updateStreams.
 */
package com.calroto.sdk.internal.sync;

import android.net.Uri;

import com.calroto.sdk.internal.conversation.ConversationImpl;
import com.calroto.sdk.internal.model.conversation.MessageImpl;
import com.calroto.transport.event.Stream;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class SyncCoordinator$2 implements SyncCoordinator.SyncStep {
  final List streams;
  final SyncCoordinator coordinator;

  SyncCoordinator$2(SyncCoordinator coordinator, List list) {
    this.coordinator = coordinator;
    streams = list;
  }

  @Override
  public final void run() {
    Map<Stream, Integer> currentServerSeqByStreamId = new HashMap<Stream, Integer>();
    // binarySearch below needs the list sorted with this same comparator; a negative search result
    // means the local stream is not on the server.
    Collections.sort(streams, SyncCoordinator.STREAM_COMPARATOR);
    Iterator iterator;
    List<Stream> localStreams;
    for (iterator = (localStreams = coordinator.dependencies.getSyncStore().getStreams()).iterator(); iterator.hasNext(); ) {
      Stream localStream = (Stream) iterator.next();
      Stream stream;
      if ((stream = localStream).getStreamId() != null) {
        if (Collections.binarySearch(streams, stream, SyncCoordinator.STREAM_COMPARATOR) < 0) {
          Uri conversationUri = coordinator.dependencies.getSyncStore().getConversationUri(stream.getDatabaseId());
          ConversationImpl conversation;
          if (!(conversation = (ConversationImpl) coordinator.dependencies.getObjectStore().getObject(conversationUri)).isDeleted()) {
            // One Date is shared by the conversation and its messages, so they carry the same
            // deletion time.
            Date deletionTime = new Date();
            List<MessageImpl> messages;
            for (Iterator iterator1 = (messages = coordinator.dependencies.getObjectStore().getMessages(conversation)).iterator(); iterator1.hasNext(); ) {
              MessageImpl localMessage = (MessageImpl) iterator1.next();
              MessageImpl message;
              if (!(message = localMessage).isDeleted()) {
                coordinator.dependencies.getObjectStore().markDeleted(2, coordinator.dependencies.getActor(), message, deletionTime);
              }
            }
            coordinator.dependencies.getObjectStore().markDeleted(2, coordinator.dependencies.getActor(), conversation, deletionTime);
            coordinator.dependencies.getSyncStore().removeStream(stream.getDatabaseId());
          }
        }
      }
    }

    // Stored server sequences are read before saveStreams, so the comparison below uses the values
    // from before this save.
    for (Stream stream : (List<Stream>) streams) {
      currentServerSeqByStreamId.put(stream, coordinator.dependencies.getSyncStore().getServerSequence(stream.getStreamId()));
    }

    coordinator.dependencies.getSyncStore().saveStreams((Iterable)streams);
    for (Stream stream : (List<Stream>) streams) {
      Integer currentSeq;
      if ((currentSeq = currentServerSeqByStreamId.get(stream)) != null) {
        Stream checkedStream = stream;

        // Example: a stored sequence of 10 with maxSequence 10 skips the stream, while maxSequence
        // 12 marks it changed.
        if (stream.maxSequence <= currentSeq.intValue()) {
          continue;
        }
      }
      coordinator.dependencies.getSyncStore().markStreamChanged(stream.getStreamId());
    }
    if (!coordinator.notifyStep(9, streams)) {
      return;
    }
    SyncCoordinator.updateStreams(coordinator, streams);
  }
}

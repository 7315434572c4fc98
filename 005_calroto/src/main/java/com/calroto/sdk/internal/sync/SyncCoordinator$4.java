/*
 * Starts one EventsFetch operation per stream in the missing-sequence map, each on the coordinator
 * executor. Each callback reports its errors with code 11, then reports the stream id and the
 * fetched sequence-to-event map with code 11. On a true result it hands the events to storeEvents.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.sync.operation.EventsFetch;
import com.calroto.sdk.internal.sync.operation.SyncOperation;
import com.calroto.sdk.internal.sync.operation.SyncOperationError;
import com.calroto.transport.event.Event;
import com.calroto.transport.event.Stream;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class SyncCoordinator$4 implements SyncCoordinator.SyncStep {
  final Map missingSeqByStream;
  final SyncCoordinator coordinator;

  SyncCoordinator$4(SyncCoordinator coordinator, Map map) {
    this.coordinator = coordinator;
    missingSeqByStream = map;
  }

  @Override
  public final void run() {
    // The pending counter is raised by the full stream count before any fetch is queued. This way
    // a fetch that finishes early cannot bring the counter to zero while other fetches are still
    // being queued.
    coordinator.pendingEventRequests.addAndGet(missingSeqByStream.keySet().size());

    for (Iterator iterator = missingSeqByStream.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      Map.Entry<Stream, Set<Integer>> entry1;
      UUID streamId = ((Stream) (entry1 = entry).getKey()).getStreamId();
      EventsFetch syncOp = new EventsFetch(coordinator.dependencies.getTransport(), streamId, entry1.getValue(), new SyncOperation.SyncOperationCallback() {

        @Override
        public final void onComplete() {
          Iterable<SyncOperationError> errors;
          if ((errors = getOperation().getErrors()) != null) {
            for (SyncOperationError error : errors) {
              coordinator.notifyStep(11, error);
            }
          }
          Map<Integer, Event> events = ((EventsFetch) getOperation()).getEventsBySequence();
          if (!coordinator.notifyStep(11, streamId, events)) {
            return;
          }
          SyncCoordinator.storeEvents(coordinator, events);
        }
      });
      coordinator.executor.execute(syncOp);
    }

  }
}

/*
 * Groups the given events by stream id and runs one EventSeqFetch operation for all groups on the
 * coordinator executor. Its callback reports each error with code 6, and for errors whose mapped
 * transport code is 3 or 4 it deletes the failing event from the sync store. It then reports the
 * event-to-sequence map with code 6 and, if that returns true, passes the map to
 * continueAfterSequences.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.sync.operation.EventSeqFetch;
import com.calroto.sdk.internal.sync.operation.SyncOperation;
import com.calroto.sdk.internal.sync.operation.SyncOperationError;
import com.calroto.transport.event.Event;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SyncCoordinator$11 implements SyncCoordinator.SyncStep {
  final List events;
  final SyncCoordinator coordinator;

  SyncCoordinator$11(SyncCoordinator coordinator, List list) {
    this.coordinator = coordinator;
    events = list;
  }

  @Override
  public final void run() {
    Map<UUID, List<Event>> eventsByStreamId = new HashMap<UUID, List<Event>>();
    Object iterator = events;
    for (Event item : ((Iterable<Event>) iterator)) {
      Event event;
      // Events with a null stream id are left out of the map, so no sequence is requested for
      // them.
      if ((event = item).getStreamId() != null) {
        UUID streamId = event.getStreamId();
        if (!eventsByStreamId.containsKey(streamId)) {
          eventsByStreamId.put(streamId, new LinkedList<Event>());
        }
        eventsByStreamId.get(streamId).add(event);
      }
    }

    EventSeqFetch syncOp = new EventSeqFetch(coordinator.dependencies.getTransport(), eventsByStreamId, new SyncOperation.SyncOperationCallback() {
      @Override
      public final void onComplete() {
        Iterable<SyncOperationError> errors;
        if ((errors = getOperation().getErrors()) != null) {
          for (SyncOperationError error : errors) {
            coordinator.notifyStep(6, error);
            // The code's value minus one indexes the shared lookup array; for example, value 1
            // reads slot 0.
            switch (SyncCoordinator$6.transportErrorCodes[error.getTransportErrorCode().getValue() - 1]) {
              // Cases 3 and 4 share one branch; errors with any other mapped value are only
              // reported.
              case 3:
              case 4:
                Event erroredEvent = ((EventSeqFetch.EventSeqFetchError) error.getParams()).getEvent();
                coordinator.dependencies.getSyncStore().removeEvent(erroredEvent.getDatabaseId());
            }
          }
        }
        Map<Event, Integer> sequencesByEvent = ((EventSeqFetch) (SyncOperation) getOperation()).getSequenceByEvent();
        if (!coordinator.notifyStep(6, sequencesByEvent)) {
          return;
        }
        SyncCoordinator.continueAfterSequences(coordinator, sequencesByEvent);
      }
    });
    coordinator.executor.execute(syncOp);
  }
}

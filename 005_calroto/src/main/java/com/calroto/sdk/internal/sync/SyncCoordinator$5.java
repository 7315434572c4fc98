/*
 * Saves one batch of fetched events to the sync store and reports it with code 12. The batch whose
 * decrement brings the shared pending counter to zero also reports code 13 with DONE.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.transport.event.Event;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class SyncCoordinator$5 implements SyncCoordinator.SyncStep {
  final Map eventsMap;
  final SyncCoordinator coordinator;

  SyncCoordinator$5(SyncCoordinator coordinator, Map map) {
    this.coordinator = coordinator;
    eventsMap = map;
  }

  @Override
  public final void run() {
    List<Event> events = new LinkedList<Event>(eventsMap.values());
    coordinator.dependencies.getSyncStore().saveEvents(events);
    coordinator.notifyStep(12, events);
    if (coordinator.pendingEventRequests.decrementAndGet() == 0) {
      coordinator.notifyStep(13, SyncCoordinator.DONE);
    }
  }
}

/*
 * Loads unsequenced events from the sync store and reports them with code 5. On a true result, an
 * empty list skips ahead to continueAfterEventUpdate and any other list goes to updateEvents.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.transport.event.Event;

import java.util.List;

final class SyncCoordinator$10 implements SyncCoordinator.SyncStep {
  final SyncCoordinator coordinator;

  SyncCoordinator$10(SyncCoordinator coordinator) {
    this.coordinator = coordinator;
  }

  @Override
  public final void run() {
    List<Event> results = coordinator.dependencies.getSyncStore().getUnsequencedEvents();
    if (!coordinator.notifyStep(5, results)) {
      return;
    }
    if (results.isEmpty()) {
      SyncCoordinator.continueAfterEventUpdate(coordinator);
      return;
    } else {
      SyncCoordinator.updateEvents(coordinator, results);
      return;
    }
  }
}

/*
 * Loads streams not yet posted from the sync store and reports them with code 2. On a true result
 * it continues with continueAfterStreamUpdate when the list is empty, or with postStreams
 * otherwise.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.transport.event.Stream;

import java.util.List;

final class SyncCoordinator$7 implements SyncCoordinator.SyncStep {
  final SyncCoordinator coordinator;

  SyncCoordinator$7(SyncCoordinator coordinator) {
    this.coordinator = coordinator;
  }

  @Override
  public final void run() {
    List<Stream> results = coordinator.dependencies.getSyncStore().getUnpostedStreams();
    if (!coordinator.notifyStep(2, results)) {
      return;
    }
    if (results.isEmpty()) {
      SyncCoordinator.continueAfterStreamUpdate(coordinator);
      return;
    } else {
      SyncCoordinator.postStreams(coordinator, results);
      return;
    }
  }
}

/*
 * Reads the streams the sync store lists for deletion. With none, it reports code 1 and goes
 * straight to continueAfterDelete. Otherwise it queues one StreamsRegister operation on the
 * coordinator executor, and SyncCoordinator$1$1 finishes the step.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.sync.operation.StreamsRegister;
import com.calroto.sdk.internal.sync.operation.SyncOperation;
import com.calroto.transport.event.Stream;

import java.util.List;

final class SyncCoordinator$1 implements SyncCoordinator.SyncStep {
  final SyncCoordinator coordinator;

  SyncCoordinator$1(SyncCoordinator coordinator) {
    this.coordinator = coordinator;
  }

  @Override
  public final void run() {
    List<Stream> toDelete;
    if ((toDelete = coordinator.dependencies.getSyncStore().getStreamsToDelete()).isEmpty()) {
      // A false result from notifyStep ends the chain here, so no later step runs.
      if (!coordinator.notifyStep(1)) {
        return;
      }
      SyncCoordinator.continueAfterDelete(coordinator);
      return;
    } else {
      SyncOperation delete = new StreamsRegister(coordinator.dependencies.getTransport(), toDelete, new SyncCoordinator$1$1(this));
      coordinator.executor.execute(delete);
      return;
    }
  }
}

/*
 * Callback for the StreamsRegister operation started by SyncCoordinator$1. It removes each stream
 * the operation returns from the sync store and reports each operation error with code 1. It then
 * reports code 1 again, and only a true result lets it call continueAfterDelete.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.sync.operation.StreamsRegister;
import com.calroto.sdk.internal.sync.operation.SyncOperation;
import com.calroto.sdk.internal.sync.operation.SyncOperationError;
import com.calroto.transport.event.Stream;

final class SyncCoordinator$1$1 extends SyncOperation.SyncOperationCallback {
  final SyncCoordinator$1 step;

  SyncCoordinator$1$1(SyncCoordinator$1 step) {
    super();
    this.step = step;
  }

  @Override
  public final void onComplete() {
    for (Stream stream :  ((StreamsRegister) (SyncOperation) getOperation()).getRegisteredStreams()) {
      step.coordinator.dependencies.getSyncStore().removeStream(stream.getDatabaseId());
    }

    Iterable<SyncOperationError> errors;
    if ((errors = getOperation().getErrors()) != null) {
      for (SyncOperationError error : errors) {
        step.coordinator.notifyStep(1, error);
      }

    }
    if (!step.coordinator.notifyStep(1)) {
      return;
    }
    SyncCoordinator.continueAfterDelete(step.coordinator);
  }
}

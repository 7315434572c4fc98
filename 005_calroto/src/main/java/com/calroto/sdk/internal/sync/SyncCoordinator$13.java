/*
 * Fetches the current user's streams with a UserStreamsFetch operation on the coordinator
 * executor. The callback reports each error with code 8 and then reports the stream list with code
 * 8. When that returns true, a null list ends the sync by reporting code 13 with EMPTY. A list,
 * even an empty one, goes to registerStreams.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.sync.operation.SyncOperation;
import com.calroto.sdk.internal.sync.operation.SyncOperationError;
import com.calroto.sdk.internal.sync.operation.UserStreamsFetch;
import com.calroto.transport.event.Stream;

import java.util.List;

final class SyncCoordinator$13 implements SyncCoordinator.SyncStep {
  final SyncCoordinator coordinator;

  SyncCoordinator$13(SyncCoordinator coordinator) {
    this.coordinator = coordinator;
  }

  @Override
  public final void run() {
    UserStreamsFetch syncOp = new UserStreamsFetch(coordinator.dependencies.getTransport(), coordinator.dependencies.getUserId(), new SyncOperation.SyncOperationCallback() {
      @Override
      public final void onComplete() {
        Iterable<SyncOperationError> errors;
        if ((errors = getOperation().getErrors()) != null) {
          for (SyncOperationError error : errors) {
            coordinator.notifyStep(8, error);
          }

        }
        List<Stream> streams = ((UserStreamsFetch)getOperation()).getStreams();
        if (!coordinator.notifyStep(8, streams)) {
          return;
        }
        // A null list, unlike an empty one, stops the chain here.
        if (streams == null) {
          coordinator.notifyStep(13, SyncCoordinator.EMPTY);
          return;
        } else {
          SyncCoordinator.registerStreams(coordinator, streams);
          return;
        }
      }
    });
    coordinator.executor.execute(syncOp);
  }
}

/*
 * Runs one StreamFetch operation per unposted stream on the coordinator executor and gathers the
 * results. Each callback reports its errors with code 3 and removes the local stream for errors
 * whose mapped transport code is 3 or 4. It keeps any returned stream after copying over the local
 * database id. A shared countdown lets only the last callback to finish report the collected
 * streams with code 3 and, on a true result, call continueAfterPost.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.sdk.internal.sync.operation.StreamFetch;
import com.calroto.sdk.internal.sync.operation.SyncOperation;
import com.calroto.sdk.internal.sync.operation.SyncOperationError;
import com.calroto.transport.event.Stream;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class SyncCoordinator$8 implements SyncCoordinator.SyncStep {
  final List streams;
  final SyncCoordinator coordinator;

  SyncCoordinator$8(SyncCoordinator coordinator, List list) {
    this.coordinator = coordinator;
    streams = list;
  }

  @Override
  public final void run() {
    // The queue and the counter are shared by callbacks that may run on different pool threads,
    // hence the concurrent types.
    ConcurrentLinkedQueue<Stream> postedStreams = new ConcurrentLinkedQueue<Stream>();
    // The counter starts at the list size; for example, 3 streams need 3 completions before the
    // continuation runs.
    AtomicInteger streamPostCounter = new AtomicInteger(streams.size());
    for (Iterator iterator = streams.iterator(); iterator.hasNext();) {
      Stream stream = (Stream) iterator.next();
      StreamFetch syncOp = new StreamFetch(coordinator.dependencies.getTransport(), new SyncOperation.SyncOperationCallback() {
        @Override
        public final void onComplete() {
          Iterable<SyncOperationError> errors;
          if ((errors = getOperation().getErrors()) != null) {
            for (SyncOperationError error : errors) {
              coordinator.notifyStep(3, error);
              switch (SyncCoordinator$6.transportErrorCodes[error.getTransportErrorCode().getValue() - 1]) {

                case 3:
                case 4:
                  coordinator.dependencies.getSyncStore().removeStream(stream.getDatabaseId());
                  break;
              }
            }

          }
          Stream postedStream = ((StreamFetch) getOperation()).getStream();
          if (postedStream != null) {
            postedStream.setDatabaseId(stream.getDatabaseId());
            postedStreams.add(postedStream);
          }
          int postsRemaining = streamPostCounter.decrementAndGet();
          if (postsRemaining == 0) {
            if (!coordinator.notifyStep(3, postedStreams)) {
              return;
            }
            SyncCoordinator.continueAfterPost(coordinator, postedStreams);
            return;
          } else {
            return;
          }
        }
      });
      coordinator.executor.execute(syncOp);
    }
  }
}

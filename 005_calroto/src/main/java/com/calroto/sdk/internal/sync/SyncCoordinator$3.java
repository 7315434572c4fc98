/*
 * Finds gaps in each stream's stored event sequences and starts fetching them. For every stream it
 * collects each sequence from 0 to maxSequence inclusive that the sync store lacks. It reports the
 * resulting map with code 10 and ends with code 13 and EMPTY when no stream has gaps. Otherwise it
 * caps the work by the dependency limits, adds the dropped counts to the coordinator's skip
 * counters, and passes the capped map to fetchMissingEvents.
 */
package com.calroto.sdk.internal.sync;

import com.calroto.transport.event.Stream;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SyncCoordinator$3 implements SyncCoordinator.SyncStep {
  final List streams;
  final SyncCoordinator coordinator;

  SyncCoordinator$3(SyncCoordinator coordinator, List list) {
    this.coordinator = coordinator;
    streams = list;
  }

  @Override
  public final void run() {
    Map<Stream, Set<Integer>> existingSeqByStream = new HashMap<Stream, Set<Integer>>();
    for (Stream stream : (List<Stream>) streams) {
      existingSeqByStream.put(stream, coordinator.dependencies.getSyncStore().getEventSequences(stream.getStreamId()));
    }

    Map<Stream, Set<Integer>> missingSeqByStream = new HashMap<Stream, Set<Integer>>();
    for (Map.Entry<Stream, Set<Integer>> entry : existingSeqByStream.entrySet()) {
      Stream existingStream = entry.getKey();
      Set<Integer> missingSeqs = new LinkedHashSet<Integer>();
      int testSeq = 0;
      do {
        Stream checkedStream = existingStream;

        // Example: maxSequence 3 with stored sequences {0, 2} gives missing sequences {1, 3}.
        if (testSeq > existingStream.maxSequence) {
          break;
        }

        Set<Integer> existingSeqs;
        if (!(existingSeqs = entry.getValue()).contains(Integer.valueOf(testSeq))) {
          missingSeqs.add(Integer.valueOf(testSeq));
        }
        testSeq++;
      } while (true);

      if (!missingSeqs.isEmpty()) {
        missingSeqByStream.put(existingStream, missingSeqs);
      }
    }

    if (!coordinator.notifyStep(10, missingSeqByStream)) {
      return;
    }
    if (missingSeqByStream.keySet().isEmpty()) {
      coordinator.notifyStep(13, SyncCoordinator.EMPTY);
      return;
    }

    else {
      Map<Stream, Set<Integer>> cappedMissingSeqByStream = new HashMap<Stream, Set<Integer>>();
      int streamCount = 0;
      int skippedStreams = 0;
      int skippedEvents = 0;
      // HashMap iteration order decides which streams fall past getMaxStreams. Those streams are
      // skipped whole, and all their missing sequences count as skipped events.
      for (Stream stream : missingSeqByStream.keySet()) {
        if (streamCount++ < coordinator.dependencies.getMaxStreams()) {
          LinkedList<Integer> eventSeqs = new LinkedList<Integer>(missingSeqByStream.get(stream));
          // poll removes from the head of the ascending list, so the lowest missing sequences are
          // dropped. For example, missing {1..5} with a limit of 2 keeps {4, 5} and counts 3
          // skipped.
          while (eventSeqs.size() > coordinator.dependencies.getMaxEvents()) {
            skippedEvents++;
            eventSeqs.poll();
          }
          cappedMissingSeqByStream.put(stream, new LinkedHashSet<Integer>(eventSeqs));
        } else {
          skippedStreams++;
          skippedEvents += missingSeqByStream.get(stream).size();
        }
      }
      coordinator.skipCounters.getSkippedStreams().addAndGet(skippedStreams);
      coordinator.skipCounters.getSkippedEvents().addAndGet(skippedEvents);

      SyncCoordinator.fetchMissingEvents(coordinator, cappedMissingSeqByStream);
      return;
    }
  }
}

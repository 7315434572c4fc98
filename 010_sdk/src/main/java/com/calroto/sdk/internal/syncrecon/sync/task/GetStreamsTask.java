/*
 * Reconciles the local stream table with the remote stream list for one user. It fetches the
 * remote streams and indexes the local ones by stream id. It then saves remote streams unknown
 * locally, merges those already known, and deletes local streams missing from the remote list.
 * Merging marks a stream changed when its version differs, removes members no longer present
 * remotely, and saves the remote copy only if something differed. A failure fetching remote
 * streams records a task error and returns null before any local change.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.client.SyncStream;
import com.calroto.transport.client.Transport;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GetStreamsTask extends Task<Void, List<SyncStream>> {
    private final String userId;
    private final Transport transport;
    private final SyncMaster.Persistence persistence;

    public GetStreamsTask(String userId, Transport transport, SyncMaster.Persistence eventPersistence) {
        super(null);
        this.userId = userId;
        this.transport = transport;
        this.persistence = eventPersistence;
    }

    @Override
    protected final List<SyncStream> execute(Void v) throws Exception {
        /*
         * Get Remote streams
         */
        List<SyncStream> remoteStreams;
        try {
            remoteStreams = transport.getStreams();
        } catch (Exception e) {
            addError(new TaskError<Void>(this, v, e.getMessage(), e));
            return null;
        }

        /*
         * Query local DB
         */
        // DAO get list of streams
        List<SyncStream> localStreams = persistence.getStreams();

        // DAO Stream by UUID
        Map<UUID, SyncStream> localStreamsByUUID = new HashMap<>();
        // Local streams without a stream id are left out of the index, so no remote stream can
        // match them.
        for (SyncStream stream : localStreams) {
            if (stream.getStreamId() != null) {
                localStreamsByUUID.put(stream.getStreamId(), stream);
            }
        }

        /*
         * Synchronize remote to local
         */
        Map<UUID, SyncStream> remoteStreamsByUUID = new HashMap<>();
        for (SyncStream stream : remoteStreams) {
            remoteStreamsByUUID.put(stream.getStreamId(), stream);
            SyncStream localStream = localStreamsByUUID.get(stream.getStreamId());
            // Streams without members get an empty member set
            if (!stream.isSetMemberIds() || stream.memberIds == null) {
                stream.memberIds = new HashSet<>();
                if (localStream == null) {
                    saveStream(stream);
                } else {
                    mergeStream(localStream, stream);
                }
                continue;
            }

            // Add the current user to the members of the received stream
            stream.memberIds.add(userId);

            if (localStream == null) {
                // New stream, create it
                saveStream(stream);
            } else {
                // Known stream, merge w/ local copy
                mergeStream(localStream, stream);
            }
        }

        /*
         * Remove local streams not present remotely
         */
        for (SyncStream localStream : localStreams) {
            // Uses the map filled during the loop above: for example, local streams A and B with
            // remote streams A and C delete B, while C was saved earlier.
            if (!remoteStreamsByUUID.containsKey(localStream.getStreamId())) {
                persistence.deleteStream(localStream, new Date());
            }
        }
        return remoteStreams;
    }

    private void saveStream(SyncStream stream) {
        persistence.saveStreams(Arrays.asList(stream));
    }

    private void mergeStream(SyncStream localStream, SyncStream remoteStream) {
        boolean changed = false;

        // Version changed
        if (remoteStream.version != localStream.version) {
            changed = true;
            persistence.markStreamChanged(remoteStream.getStreamId());
        }

        // set of members to fetch
        final Set<String> membersToAdd = new HashSet<>();
        // Members found only on the remote side mark the stream changed and reach storage through
        // the final save of the remote stream.
        for (String remoteMember : remoteStream.memberIds) {
            if (!localStream.memberIds.contains(remoteMember)) {
                changed = true;
                membersToAdd.add(remoteMember);
            }
        }
        // One timestamp is shared by every member removed in this merge.
        final Date dateMemberLeft = new Date();

        // set of members to remove
        for (String localMember : localStream.memberIds) {
            if (!remoteStream.memberIds.contains(localMember)) {
                changed = true;
                persistence.removeStreamMember(localStream, localMember, dateMemberLeft);
            }
        }

        // Unchanged streams are not rewritten.
        if (!changed) {
            return;
        }

        // Update Stream
        persistence.saveStreams(Arrays.asList(remoteStream));
    }
}

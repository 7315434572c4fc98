/*
 * Builds one result object from either a sync-service Response or a policy-service Response. Each
 * static factory fills only the fields its response type can supply and leaves the rest null:
 * fromSyncResponse never sets timestamps, and fromPolicyResponse sets just error and timestamps.
 * The private converters wrap nested response parts in model types, while metadata and contents
 * are stored as the response's own objects.
 */
package com.calroto.transport.model;

import com.calroto.transport.thrift.sync.CompoundStream;
import com.calroto.transport.thrift.sync.Content;
import com.calroto.transport.thrift.sync.Response;
import com.calroto.transport.thrift.sync.Stream;
import com.calroto.transport.thrift.sync.StreamMetadata;
import com.calroto.transport.thrift.sync.SyncUserMutation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncResult {

    private ServiceError error;
    private PersistedEvent conversation;
    private StreamItem stream;
    private List<StreamItem> streams;
    private StreamMetadata metadata;
    private Map<String, Date> timestamps;
    private Set<Content> contents;
    private SyncBatch compound;
    private Set<SyncBatch> compounds;
    private UserMutation mutation;
    private List<UserMutation> mutations;


    public ServiceError getError() {
        return error;
    }

    public PersistedEvent getConversation() {
        return conversation;
    }

    public StreamItem getStream() {
        return stream;
    }

    public List<StreamItem> getStreams() {
        return streams;
    }

    public StreamMetadata getMetadata() {
        return metadata;
    }

    public Map<String, Date> getTimestamps() {
        return timestamps;
    }

    public Set<Content> getContents() {
        return contents;
    }

    public SyncBatch getCompound() {
        return compound;
    }

    public UserMutation getMutation() {
        return mutation;
    }

    /**
     * Streams are wrapped one by one in the order the set iterates them, so the list order is
     * whatever the response's set yields.
     */
    private static List<StreamItem> toStreamItems(Set<Stream> s) {
        List<StreamItem> retval = new ArrayList<StreamItem>();
        for (Stream curr : s) {
            retval.add(new StreamItem(curr));
        }
        return retval;
    }

    /**
     * Each value is taken as milliseconds since the epoch, so 1000L becomes a Date one second
     * after the epoch; a null value throws NullPointerException at longValue().
     */
    private static Map<String, Date> toTimestamps(Map<String, Long> m) {
        Map<String, Date> retval = new HashMap<String, Date>();
        for (String curr : m.keySet()) {
            retval.put(curr, new Date(m.get(curr).longValue()));
        }
        return retval;
    }

    private static Set<SyncBatch> toCompounds(Set<CompoundStream> s) {
        Set<SyncBatch> retval = new HashSet<SyncBatch>();
        for (CompoundStream curr : s) {
            // A null element becomes an empty SyncBatch rather than being dropped; because the
            // result is a HashSet, batches that SyncBatch considers equal collapse to one entry.
            retval.add(curr == null ? new SyncBatch() : new SyncBatch(curr));
        }
        return retval;
    }

    private static List<UserMutation> toUserMutations(Set<SyncUserMutation> s) {
        // Presized to the input size because exactly one mutation is added per element.
        List<UserMutation> retval = new ArrayList<UserMutation>(s.size());
        for (SyncUserMutation curr : s) {
            retval.add(new UserMutation(curr));
        }
        return retval;
    }

    public static SyncResult fromSyncResponse(Response response) {
        SyncResult result = new SyncResult();
        // No null check is needed here because fromSyncError already returns null for a null
        // error.
        result.error = ServiceError.fromSyncError(response.error);
        result.conversation = response.event == null ? null : new PersistedEvent(response.event);
        result.stream = response.stream == null ? null : new StreamItem(response.stream);
        result.streams = response.streams == null ? null : toStreamItems(response.streams);
        // Metadata and contents are assigned as the response's own objects rather than converted,
        // so this result and the response share them.
        result.metadata = response.streamMetadata;
        result.contents = response.content;
        result.compound = response.compoundStream == null ? null : new SyncBatch(response.compoundStream);
        result.compounds = response.compoundStreams == null ? null : toCompounds(response.compoundStreams);
        result.mutation = response.mutation == null ? null : new UserMutation(response.mutation);
        result.mutations = response.mutations == null ? null : toUserMutations(response.mutations);
        return result;
    }

    public static SyncResult fromPolicyResponse(com.calroto.transport.thrift.policy.Response response) {
        SyncResult result = new SyncResult();
        result.error = response.error == null ? null : ServiceError.fromPolicyError(response.error);
        result.timestamps = response.getTimestamps() == null ? null : toTimestamps(response.getTimestamps());
        return result;
    }
}

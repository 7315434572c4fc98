/*
 * Turns a sync CompoundStream into model types: a Stream plus a set of Mutation wrappers.
 */
package com.calroto.transport.model;

import com.calroto.transport.thrift.sync.CompoundStream;
import com.calroto.transport.thrift.sync.SyncUserMutation;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SyncBatch {
    public SyncBatch() {
    }

    // cs must be non-null. A null stream or mutations list leaves that field null rather than
    // empty, and the HashSet merges mutations that compare equal.
    public SyncBatch(CompoundStream cs) {
        if(cs.stream != null) {
            this.stream = new Stream(cs.stream);
        }
        if(cs.mutations != null) {
            mutations = new HashSet<Mutation>();
            for(SyncUserMutation mutation : cs.mutations) {
                mutations.add(new Mutation(mutation));
            }
        }
    }

    public Stream stream;
    public Set<Mutation> mutations;

    public Stream getStream() {
        return stream;
    }

    public Set<Mutation> getMutations() {
        return mutations;
    }
}

/*
 * Collects Changeable objects and forced changes, then on commit drains each object's queued
 * changes, merges them per object and emits one ChangeEvent for each object that has anything
 * left. Any forced changes still pending at the end go out together in one more event. Callers add
 * objects and forced changes first and call commit last. With a null emitter, commit still drains
 * every queue but sends nothing.
 */
package com.calroto.sdk.internal.messaging;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A transaction is used to apply Changes to Changeable objects while comparing and coalescing
 * Changes prior to emitting the change events.
 *
 */
public class ChangeableTransaction {
    /**
     * Insertion order is kept, so events are emitted in the order objects were first added.
     */
    private final ConcurrentLinkedQueue<Changeable> mChangeables = new ConcurrentLinkedQueue<Changeable>();
    private final ConcurrentLinkedQueue<Change> mForcedChanges = new ConcurrentLinkedQueue<Change>();
    private final ChangeEvent.Emitter mEmitter;

    public ChangeableTransaction(ChangeEvent.Emitter emitter) {
        mEmitter = emitter;
    }

    public void addChangeable(Changeable changeable) {
        // Duplicates are judged by equals, so a second ConversationImpl with the same non-null
        // database id is skipped, while ones without a database id match only by identity.
        if (mChangeables.contains(changeable)) return;
        mChangeables.add(changeable);
    }

    /**
     * Adds a change for processing within this transaction, even if no changeable is tracked as having changed.
     */
    public void forceChange(Change change) {
        mForcedChanges.add(change);
    }

    public void commit() {
        for (Changeable changeable: mChangeables) {
            // coalesce polls the object's own change queue empty, so a later commit sees only
            // changes queued after this one.
            List<Change> changes = coalesce(changeable.getChanges());
            if (changes.isEmpty()) continue;
            // The queue has already been drained by this point, so without an emitter the merged
            // changes are discarded.
            if (mEmitter == null) continue;
            mEmitter.alertChangeEvent(new ChangeEvent(changes));
        }
        // Only forced changes that no coalesce call picked up reach here, for example when nothing
        // was tracked or every tracked object was both inserted and deleted.
        if (!mForcedChanges.isEmpty()) {
            List<Change> forced = new LinkedList<Change>(mForcedChanges);
            mForcedChanges.clear();
            if (mEmitter != null) mEmitter.alertChangeEvent(new ChangeEvent(forced));
        }
    }

    /**
     * Drains the given changes and merges them into one INSERT, per-attribute UPDATEs and one
     * DELETE, followed by any forced changes.
     */
    private List<Change> coalesce(Queue<Change> changes) {
        Map<String, List<Change>> updates = new HashMap<String, List<Change>>();
        Changeable latestChangeable = null;
        boolean isNew = false;
        boolean isDeleted = false;
        // Each polled change overwrites latestChangeable, so the merged changes point at the
        // object of the last change; an empty queue leaves it null.
        for (Change change; !changes.isEmpty();) {
            change = changes.poll();
            latestChangeable = change.getObject();
            if (change.getChangeType().equals(Change.ChangeType.INSERT)) {
                isNew = true;
            } else if (change.getChangeType().equals(Change.ChangeType.DELETE)) {
                isDeleted = true;
            } else {
                if (!updates.containsKey(change.getAttributeName())) updates.put(change.getAttributeName(), new LinkedList<Change>());
                updates.get(change.getAttributeName()).add(change);
            }
        }

        List<Change> coalesced = new LinkedList<Change>();
        // Returning here also leaves pending forced changes in place for commit or a later object.
        if (isNew && isDeleted) {
            return coalesced; // If it was New and Deleted, it shouldn't exist.
        }
        if (isNew) coalesced.add(new Change(Change.ChangeType.INSERT, latestChangeable, null, null, null));
        // A new object reports only its INSERT, so its attribute updates are not emitted
        // separately.
        if (!isNew) {
            for (Map.Entry<String, List<Change>> entry : updates.entrySet()) {
                String attribute = entry.getKey();
                List<Change> attributeChanges = entry.getValue();
                // The oldest old value and newest new value are paired: updates A to B then B to C
                // become one A to C update, kept only if Change.isChanged reports a difference.
                Object oldValue = attributeChanges.get(0).getOldValue();
                Object newValue = attributeChanges.get(attributeChanges.size() - 1).getNewValue();
                if (Change.isChanged(oldValue, newValue)) coalesced.add(new Change(Change.ChangeType.UPDATE, latestChangeable, attribute, oldValue, newValue));
            }
        }
        if (isDeleted) coalesced.add(new Change(Change.ChangeType.DELETE, latestChangeable, null, null, null));
        // Forced changes pending now travel in this object's list and are cleared, so the first
        // object reaching this line carries all of them.
        coalesced.addAll(mForcedChanges);
        mForcedChanges.clear();
        return coalesced;
    }
}

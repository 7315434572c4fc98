/*
 * Tells whether a value is new for a key within a time window. Each key maps to a concurrent
 * sorted set of entries stamped at creation. Every addUnique call first sweeps all keys and
 * removes entries that are at least the timeout old, then adds the new entry and returns whether
 * the set accepted it.
 */
package com.calroto.sdk.internal.utils;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class KeyValuesDedup<Tkey, Tvalue extends Comparable<Tvalue>> {
    private final long timeoutMillis;
    ConcurrentHashMap<Tkey, ConcurrentSkipListSet<DedupEntry<Tvalue>>> entriesByKey;

    public KeyValuesDedup(long timeout) {
        this.entriesByKey = new ConcurrentHashMap<>();
        this.timeoutMillis = timeout;
    }

    /**
     * Example with a timeout of 1000: (k, 5) at 0 ms returns true. At 500 ms it returns false and
     * the entry keeps its stamp of 0. At 1200 ms that entry is swept, so the add returns true
     * again.
     */
    public final boolean addUnique(Tkey key, Tvalue value) {
        Date now = new Date();
        Iterator keyIterator = this.entriesByKey.keySet().iterator();

        // Drop entries older than the timeout
        while (keyIterator.hasNext()) {
            Object existingKey = keyIterator.next();
            ConcurrentSkipListSet entries = this.entriesByKey.get(existingKey);
            Iterator entryIterator = entries.iterator();

            while (entryIterator.hasNext()) {
                DedupEntry ex = (DedupEntry) entryIterator.next();
                if (now.getTime() - ex.createdAt.getTime() >= this.timeoutMillis) {
                    entryIterator.remove();
                }
            }
        }

        ConcurrentSkipListSet<DedupEntry<Tvalue>> keyEntries = this.entriesByKey.get(key);
        if (keyEntries == null) {
            keyEntries = new ConcurrentSkipListSet<>();
            // putIfAbsent makes callers that race to add the first entry for a key share one set.
            ConcurrentSkipListSet<DedupEntry<Tvalue>> prior = this.entriesByKey.putIfAbsent(key, keyEntries);
            if (prior != null) {
                keyEntries = prior;
            }
        }

        DedupEntry<Tvalue> newEntry = new DedupEntry<>(value);
        return keyEntries.add(newEntry);
    }

    private static final class DedupEntry<T extends Comparable<T>> implements Comparable {
        private final T value;
        private final Date createdAt;

        private DedupEntry(T value) {
            this.value = value;
            this.createdAt = new Date();
        }

        @Override
        public final boolean equals(Object other) {
            return other instanceof DedupEntry ? this.value.equals(((DedupEntry) other).value) : false;
        }

        @Override
        public final int hashCode() {
            return this.value.hashCode();
        }

        /**
         * The set judges duplicates by compareTo on the value alone, so timestamps never make two
         * entries distinct.
         */
        @Override
        public final int compareTo(Object other) {
            DedupEntry otherEntry = (DedupEntry) other;
            return this.value.compareTo((T) otherEntry.value);
        }
    }
}

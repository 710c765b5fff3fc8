/*
 * Keeps one LongAdder per key in a concurrent map, so many threads can count the same key without
 * locking.
 */
package io.arenadata.adcc.common.service.impl;

import io.arenadata.adcc.common.service.CounterService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts are never reset, so they only grow while the agent runs.
 */
public abstract class AbstractCounterService<K> implements CounterService<K> {

    private final Map<K, LongAdder> counters = new ConcurrentHashMap<>();

    @Override
    public void inc(K key) {
        // inc goes through add, so a subclass that overrides add sees every inc as well.
        add(key, 1);
    }

    @Override
    public void add(K key, long value) {
        // computeIfAbsent creates each key's adder only once even when first counts race; a
        // negative value lowers the count.
        counters.computeIfAbsent(key, k -> new LongAdder()).add(value);
    }

    @Override
    public long get(K key) {
        LongAdder counter = counters.get(key);
        // sum is not an atomic snapshot while other threads are adding.
        return counter == null ? 0 : counter.sum();
    }

    /**
     * A read-only view that shows keys added later.
     */
    @Override
    public Set<K> getKeys() {
        return Collections.unmodifiableSet(counters.keySet());
    }
}

/*
 * Defines per-key counting shared by the agent's message counters.
 */
package io.arenadata.adcc.common.service;

import java.util.Set;

/**
 * Thread-safe counts per key. A key that was never counted has the count 0.
 */
public interface CounterService<K> {

    void inc(K key);

    void add(K key, long value);

    long get(K key);

    Set<K> getKeys();
}

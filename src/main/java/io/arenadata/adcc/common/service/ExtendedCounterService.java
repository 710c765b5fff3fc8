/*
 * Adds to plain per-key counting one summary value whose type the implementation picks.
 */
package io.arenadata.adcc.common.service;

/**
 * A counter that also keeps one value about all its counts, as the implementation defines it.
 */
public interface ExtendedCounterService<K, E> extends CounterService<K> {

    E getExtendedValue();
}

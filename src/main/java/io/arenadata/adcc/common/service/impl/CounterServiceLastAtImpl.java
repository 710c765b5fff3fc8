/*
 * Counts like its parent and also records when the latest count happened, read through
 * getExtendedValue.
 */
package io.arenadata.adcc.common.service.impl;

import io.arenadata.adcc.common.CommonConfiguration;
import io.arenadata.adcc.common.service.ExtendedCounterService;

/**
 * The extended value is the time of the last add or inc in epoch ms, or 0 before the first one.
 */
public class CounterServiceLastAtImpl<K> extends AbstractCounterService<K> implements ExtendedCounterService<K, Long> {

    private volatile long lastAt;

    @Override
    public void add(K key, long value) {
        super.add(key, value);
        // Stamped after the count from the UTC clock; volatile makes the newest stamp visible to
        // readers on other threads.
        lastAt = CommonConfiguration.SYSTEM_CLOCK.millis();
    }

    @Override
    public Long getExtendedValue() {
        return lastAt;
    }
}

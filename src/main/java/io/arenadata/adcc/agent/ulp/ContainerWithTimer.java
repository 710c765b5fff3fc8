/*
 * Keeps a deadline in epoch milliseconds for keys of a wrapped map and, once startTimer runs,
 * removes from that map every key whose deadline has come, on one named timer thread at a fixed
 * rate. Callers put entries into the map themselves and only register each key's deadline here.
 * stop ends the timer thread.
 */
package io.arenadata.adcc.agent.ulp;

import io.arenadata.adcc.agent.utils.AdccThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes keys from a map once their time has passed, checking every period of its timer.
 */
public class ContainerWithTimer<T extends Map<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger(ContainerWithTimer.class);

    private final T map;
    /**
     * Concurrent because callers register deadlines while the timer thread removes records.
     */
    private final Map<Object, Long> expireAtMs = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;

    public ContainerWithTimer(T map) {
        this.map = map;
    }

    public void putKeyWithTimeout(Object key, long expireAt) {
        expireAtMs.put(key, expireAt);
    }

    public synchronized void startTimer(long periodSeconds) {
        timer = Executors.newSingleThreadScheduledExecutor(new AdccThreadFactory("container-timer"));
        // The first check runs one period after start: with periodSeconds 30, checks fall at 30 s,
        // 60 s and so on.
        timer.scheduleAtFixedRate(this::removeExpired, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        expireAtMs.entrySet().removeIf(entry -> {
            // A deadline equal to now counts as passed.
            if (entry.getValue() > now) {
                return false;
            }
            // The record is dropped even when the key has already left the map; only keys actually
            // removed are logged.
            if (map.remove(entry.getKey()) != null) {
                logger.warn("Dropped {}: its time has passed", entry.getKey());
            }
            return true;
        });
    }
}

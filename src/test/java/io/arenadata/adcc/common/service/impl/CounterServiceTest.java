/*
 * Checks that CounterServiceLastAtImpl counts increments from many threads without losing any. It
 * also checks that the counter keeps, as its extended value, the clock time in milliseconds of the
 * last change.
 */
package io.arenadata.adcc.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.arenadata.adcc.common.CommonConfiguration;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CounterServiceTest {

    @Test
    void concurrentIncrementsAreAllCountedAndMarkTheLastChange() throws InterruptedException {
        CounterServiceLastAtImpl<String> counter = new CounterServiceLastAtImpl<>();
        // This is read before any increment, so the last-change time must lie between this value
        // and a reading taken after all threads end.
        long before = CommonConfiguration.SYSTEM_CLOCK.millis();
        ExecutorService executor = Executors.newFixedThreadPool(4);
        // 4 threads × 10,000 increments must give exactly 40,000; a lost update would leave the
        // count lower.
        for (int t = 0; t < 4; t++) {
            executor.execute(() -> {
                for (int i = 0; i < 10_000; i++) {
                    counter.inc("Query");
                }
            });
        }
        executor.shutdown();
        // awaitTermination returns true only if every task finished within 10 s.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));

        assertEquals(40_000, counter.get("Query"));
        assertEquals(Set.of("Query"), counter.getKeys());
        assertTrue(counter.getExtendedValue() >= before);
        assertTrue(counter.getExtendedValue() <= CommonConfiguration.SYSTEM_CLOCK.millis());
    }
}

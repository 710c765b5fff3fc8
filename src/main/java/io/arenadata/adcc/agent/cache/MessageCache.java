/*
 * Base for the dispatcher and executor caches. It holds the shared "active-queries" map and runs
 * propagateActiveQueries on the given scheduler at a fixed rate. Each run reads the shared key set
 * and hands it to the registered listeners. Subclasses override isQueryActive and may extend the
 * propagation, and stop ends both the scheduler and the Hazelcast instance.
 */
package io.arenadata.adcc.agent.cache;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.arenadata.adcc.agent.service.Stoppable;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageCache implements Stoppable {
    private static final Logger logger = LoggerFactory.getLogger(MessageCache.class);
    protected static final String IS_ENABLED_TOPIC_NAME = "IS_ENABLED";

    protected final IMap<String, Long> activeDistributedMap;
    private final Collection<Consumer<Set<String>>> onActiveListeners = new ArrayList<>();
    private final ScheduledExecutorService executorService;
    protected final HazelcastInstance instance;
    /**
     * Budget for each step of a tick, a quarter of the period; the 1000 ms default gives 250 ms,
     * and a slower step is logged at info.
     */
    protected final int allowedDuration;

    public MessageCache(HazelcastInstance instance, ScheduledExecutorService scheduledExecutorService) {
        this.instance = instance;
        this.activeDistributedMap = instance.getMap("active-queries");
        this.executorService = scheduledExecutorService;

        int scheduleMs = PropertyService.getProperty("queryIdCache.scheduleMs", 1000);
        this.allowedDuration = scheduleMs / 4;

        // The first run comes one period after construction. Exceptions are caught because a task
        // scheduled with scheduleAtFixedRate that throws gets no further runs. A whole tick longer
        // than the period is logged as a warning.
        executorService.scheduleAtFixedRate(
                () -> {
                    try {
                        long start = System.currentTimeMillis();
                        propagateActiveQueries();
                        long duration = System.currentTimeMillis() - start;
                        if (duration > scheduleMs) {
                            logger.warn("propagateActiveQueries took {} ms", duration);
                        }
                    } catch (Exception e) {
                        logger.error("Error while propagating active queries", e);
                    }
                },
                scheduleMs,
                scheduleMs,
                TimeUnit.MILLISECONDS
        );
    }

    public abstract boolean isQueryActive(String key);

    protected void propagateActiveQueries() {
        long start = System.currentTimeMillis();
        // One key set is read per tick and the same set is passed to every listener.
        Set<String> activeQueryIds = activeDistributedMap.keySet();
        long duration = System.currentTimeMillis() - start;
        if (duration > allowedDuration) {
            logger.info("Getting active queries from distributed map took {} ms", duration);
        }
        start = System.currentTimeMillis();
        onActiveListeners.forEach(listener -> listener.accept(activeQueryIds));
        duration = System.currentTimeMillis() - start;
        if (duration > allowedDuration) {
            logger.info("Notifying active queries listeners took {} ms", duration);
        }
    }

    public void addOnActiveListener(Consumer<Set<String>> listener) {
        onActiveListeners.add(listener);
    }

    /**
     * Each shutdown has its own try, so a failure stopping the scheduler still lets the Hazelcast
     * instance shut down.
     */
    @Override
    public void stop() {
        try {
            executorService.shutdown();
        } catch (Exception e) {
            logger.error("Error while shutting down executor service", e);
        }

        try {
            instance.shutdown();
        } catch (Exception e) {
            logger.error("Error while shutting down hazelcast instance", e);
        }
    }

}

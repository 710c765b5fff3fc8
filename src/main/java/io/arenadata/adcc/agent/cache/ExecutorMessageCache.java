/*
 * Executor-side view of activity: a query counts as active when its key is in the shared
 * "active-queries" map. While the filter is disabled, every key counts as active. The flag starts
 * enabled and follows the values published on the reliable topic; the listeners are told only when
 * it actually changes.
 */
package io.arenadata.adcc.agent.cache;

import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorMessageCache extends MessageCache {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorMessageCache.class);

    private final Collection<Consumer<Boolean>> onEnableListeners = new ArrayList<>();
    /**
     * Written by the topic listener thread and read by callers of isQueryActive, hence volatile.
     */
    private volatile boolean enabled;

    public ExecutorMessageCache(HazelcastInstance instance, ScheduledExecutorService scheduledExecutorService) {
        super(instance, scheduledExecutorService);

        enabled = true;
        instance.<Boolean>getReliableTopic(IS_ENABLED_TOPIC_NAME).addMessageListener(message -> {
            boolean value = message.getMessageObject();
            // A repeated value is ignored, so the listeners see only real changes.
            if (enabled != value) {
                logger.info("Filter is {} now", value ? "enabled" : "disabled");
                enabled = value;
                onEnableListeners.forEach(consumer -> consumer.accept(value));
            }
        });
    }

    @Override
    public boolean isQueryActive(String key) {
        return !enabled || activeDistributedMap.containsKey(key);
    }

    public void addOnEnableListener(Consumer<Boolean> listener) {
        onEnableListeners.add(listener);
    }
}

/*
 * Dispatcher cache with an on/off filter. While the filter is disabled, every query and
 * transaction counts as active, and the latest label per session is kept in session caches until
 * its finish removes it. When the filter is turned back on, the labels still recorded are marked
 * active and the session caches are cleared, so ids that started while the filter was off keep
 * counting as active. Each change is published on the topic that executors listen to and passed to
 * local listeners. The temp and promotion logic of the parent runs in both states.
 */
package io.arenadata.adcc.agent.cache;

import ADBCC.agent.Query;
import ADBCC.agent.QueryId;
import ADBCC.agent.TransactionStatus;

import com.hazelcast.core.HazelcastInstance;

import io.arenadata.adcc.agent.factory.CacheFactory;
import io.arenadata.adcc.agent.utils.QueryConstants;
import io.arenadata.adcc.agent.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.cache2k.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QpsLimitDispatchMessageCache extends DispatchMessageCache {
    private static final Logger logger = LoggerFactory.getLogger(QpsLimitDispatchMessageCache.class);

    private final Cache<Integer, String> sessionQueryCache;
    private final Cache<Integer, String> sessionTransactionCache;
    private final Collection<Consumer<Boolean>> onEnableListeners = new ArrayList<>();
    private boolean enabled;

    public QpsLimitDispatchMessageCache(
            HazelcastInstance instance,
            ScheduledExecutorService scheduledExecutorService,
            CacheFactory cacheFactory,
            int moveToActiveTimeoutSeconds
    ) {
        super(instance, scheduledExecutorService, cacheFactory, moveToActiveTimeoutSeconds);
        sessionQueryCache = cacheFactory.getSessionQueryCache();
        sessionTransactionCache = cacheFactory.getSessionTransactionCache();
        enabled = true;
    }

    @Override
    public void createTemp(QueryId queryId, long createdTimeSec) {
        if (!isEnabled()) {
            // Overwrites the label kept for the session, so only its newest query is recorded.
            sessionQueryCache.put(queryId.getSsid(), Utils.getLabel(queryId));
        }
        super.createTemp(queryId, createdTimeSec);
    }

    @Override
    public void updateTemp(Query.QueryStatus status) {
        if (!isEnabled() && QueryConstants.FINISHED_STATUSES.contains(status.getStatus())) {
            // Removes the entry only if the session still holds this query's label, so a newer
            // query on that session stays recorded.
            sessionQueryCache.removeIfEquals(status.getQueryId().getSsid(), Utils.getLabel(status.getQueryId()));
        }
        super.updateTemp(status);
    }

    @Override
    public void createTemp(TransactionStatus status) {
        if (!isEnabled()) {
            sessionTransactionCache.put(status.getSsid(), Utils.getLabel(status));
        }
        super.createTemp(status);
    }

    @Override
    public void updateTemp(TransactionStatus status) {
        // Any transaction status other than ACTIVE is treated as the end here.
        if (!isEnabled() && !TransactionStatus.Status.ACTIVE.equals(status.getStatus())) {
            sessionTransactionCache.removeIfEquals(status.getSsid(), Utils.getLabel(status));
        }
        super.updateTemp(status);
    }

    @Override
    public boolean isQueryActive(String key) {
        return !enabled || super.isQueryActive(key);
    }

    @Override
    public boolean isTransactionActive(String key) {
        return !enabled || super.isTransactionActive(key);
    }

    public void updateEnabled(boolean value) {
        if (enabled != value) {
            logger.info("Filter is {} now", value ? "enabled" : "disabled");
            // Executors receive the new value through the topic, and the local flag changes right
            // after.
            instance.<Boolean>getReliableTopic(IS_ENABLED_TOPIC_NAME).publish(value);
            enabled = value;
            if (value) {
                // Recorded labels become active with the value 0. A query label that was not
                // already present fires the creation listener, which adds it to the shared map.
                // None of them gets an expiry here.
                sessionQueryCache.asMap().values().forEach(key -> queryActiveMap.put(key, 0L));
                sessionTransactionCache.asMap().values().forEach(key -> transactionActiveMap.put(key, 0L));
                sessionQueryCache.clear();
                sessionTransactionCache.clear();
            }
            onEnableListeners.forEach(consumer -> consumer.accept(value));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addOnEnableListener(Consumer<Boolean> listener) {
        onEnableListeners.add(listener);
    }
}

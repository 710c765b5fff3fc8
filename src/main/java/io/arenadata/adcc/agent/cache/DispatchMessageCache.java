/*
 * Tracks queries and transactions per session on a dispatcher and decides which of them ran long
 * enough to count as active. Each temp cache holds, per session id, the latest label and its start
 * in milliseconds. That entry is judged when a newer id arrives on the session, when its finish
 * arrives, or when the periodic tick finds it older than the timeout. Ids that last long enough go
 * into the active caches, and ids that end too soon go to the ignored listeners. Creation,
 * removal, eviction and expiry in the query active cache are mirrored into the shared
 * "active-queries" map.
 */
package io.arenadata.adcc.agent.cache;

import ADBCC.agent.GpRole;
import ADBCC.agent.Query;
import ADBCC.agent.QueryId;
import ADBCC.agent.TransactionStatus;

import com.hazelcast.core.HazelcastInstance;

import io.arenadata.adcc.agent.dto.SessionDto;
import io.arenadata.adcc.agent.factory.CacheFactory;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.QueryConstants;
import io.arenadata.adcc.agent.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.cache2k.Cache;
import org.cache2k.event.CacheEntryCreatedListener;
import org.cache2k.event.CacheEntryEvictedListener;
import org.cache2k.event.CacheEntryExpiredListener;
import org.cache2k.event.CacheEntryRemovedListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchMessageCache extends MessageCache {
    private static final Logger logger = LoggerFactory.getLogger(DispatchMessageCache.class);

    /**
     * Extra seconds added to the temp-entry lifetime, on top of twice the promotion timeout.
     */
    private static final int EXPIRE_DELAY_SEC = 5;

    /**
     * Session id to the latest query seen on it, with its start from the message stamp, in
     * milliseconds.
     */
    private final Cache<Integer, SessionDto> queryTempCache;
    private final Collection<Consumer<String>> onQueryIgnoredListeners = new ArrayList<>();
    private final Cache<Integer, SessionDto> transactionTempCache;
    private final Collection<Consumer<String>> onTransactionIgnoredListeners = new ArrayList<>();
    private final Collection<Consumer<Set<String>>> onTransactionActiveListeners = new ArrayList<>();
    /**
     * Promotion threshold: an id must run at least this long, measured from its stamped start, to
     * become active.
     */
    private final long moveToActiveMillis;
    /**
     * How long an active id stays after its finish is seen; the property is in seconds and
     * defaults to 30, so 30 000 ms.
     */
    private final long expireAfterFinishMs;
    protected final HazelcastInstance instance;
    protected final Cache<String, Long> queryActiveMap;
    protected final Cache<String, Long> transactionActiveMap;

    public DispatchMessageCache(
            HazelcastInstance instance,
            ScheduledExecutorService scheduledExecutorService,
            CacheFactory cacheFactory,
            int moveToActiveTimeoutSeconds
    ) {

        super(instance, scheduledExecutorService);
        this.moveToActiveMillis = TimeUnit.SECONDS.toMillis(moveToActiveTimeoutSeconds);
        this.instance = instance;
        this.expireAfterFinishMs = TimeUnit.SECONDS.toMillis(PropertyService.getProperty(
                "activeQueryIdCache.expireAfterFinishSeconds",
                30)
        );

        // Local query activity drives the shared map: a new key is put there with this node's
        // current time, and a key that leaves by removal, eviction or expiry is removed
        // asynchronously. Failures are only logged and are not retried.
        queryActiveMap = cacheFactory
                .getActiveQueriesCacheBuilder()
                .addListener((CacheEntryCreatedListener<String, Long>) (cache, cacheEntry) -> putToActive(cacheEntry.getKey()))
                .addListener((CacheEntryRemovedListener<String, Long>) (cache, cacheEntry) -> {
                    logger.debug("QueryId {} removing from activeQueryIdCache", cacheEntry.getKey());
                    activeDistributedMap
                            .removeAsync(cacheEntry.getKey())
                            .whenComplete((o, throwable) -> {
                                if (throwable != null) {
                                    logger.error(
                                            "Error removing queryId {} from active-queries",
                                            cacheEntry.getKey(),
                                            throwable
                                    );
                                } else {
                                    logger.debug("QueryId {} removed from activeQueryIdCache", cacheEntry.getKey());
                                }
                            });
                })
                .addListener((CacheEntryEvictedListener<String, Long>) (cache, cacheEntry) -> {
                    logger.debug("QueryId {} evicting from activeQueryIdCache", cacheEntry.getKey());
                    activeDistributedMap
                            .removeAsync(cacheEntry.getKey())
                            .whenComplete((o, throwable) -> {
                                if (throwable != null) {
                                    logger.error(
                                            "Error evicting queryId {} from active-queries",
                                            cacheEntry.getKey(),
                                            throwable
                                    );
                                } else {
                                    logger.debug("QueryId {} evicted from activeQueryIdCache", cacheEntry.getKey());
                                }
                            });
                }).addListener((CacheEntryExpiredListener<String, Long>) (cache, cacheEntry) -> {
                    logger.debug("QueryId {} expired from activeQueryIdCache", cacheEntry.getKey());
                    activeDistributedMap
                            .removeAsync(cacheEntry.getKey())
                            .whenComplete((o, throwable) -> {
                                if (throwable != null) {
                                    logger.error(
                                            "Error expiring queryId {} from activeQueryIdCache",
                                            cacheEntry.getKey(),
                                            throwable
                                    );
                                } else {
                                    logger.debug("QueryId {} expired from activeQueryIdCache", cacheEntry.getKey());
                                }
                            });
                }).build();

        // Temp entries outlive twice the promotion threshold plus the delay, e.g. a 10 s timeout
        // gives 10 * 2 + 5 = 25, so the periodic move sees them before they expire.
        long tempExpirationTimeout = (moveToActiveTimeoutSeconds * 2L) + EXPIRE_DELAY_SEC;
        queryTempCache = cacheFactory.getTempQueriesCache(tempExpirationTimeout);
        transactionTempCache = cacheFactory.getTempTransactionCache(tempExpirationTimeout);
        transactionActiveMap = cacheFactory.getActiveTransactionCache();
        // Wipes the shared map each time this cache is built, unless another dispatcher is in the
        // cluster: only dispatchers write to it, so what is wiped is what an earlier run left.
        if (instance.getCluster().getMembers().stream().noneMatch(member -> !member.localMember()
                && GpRole.DISPATCH.name().equals(member.getAttribute(HazelcastConfiguration.ROLE_ATTRIBUTE)))) {
            activeDistributedMap.clear();
        }
    }

    /**
     * Keys the query by its session id; the creation time arrives in seconds and is stored in
     * milliseconds.
     */
    public void createTemp(QueryId queryId, long createdTimeSec) {
        createTemp(
                Utils.getLabel(queryId),
                queryId.getSsid(),
                createdTimeSec,
                queryTempCache,
                queryActiveMap,
                onQueryIgnoredListeners
        );
    }

    /**
     * Only finished statuses are judged; any other status leaves the temp entry untouched.
     */
    public void updateTemp(Query.QueryStatus status) {
        if (QueryConstants.FINISHED_STATUSES.contains(status.getStatus())) {
            updateFinishTempCache(
                    Utils.getLabel(status.getQueryId()),
                    status.getQueryId().getSsid(),
                    status.getStamp().getSec(),
                    queryTempCache,
                    queryActiveMap,
                    onQueryIgnoredListeners
            );
        }
    }

    public void createTemp(TransactionStatus status) {
        createTemp(
                Utils.getLabel(status),
                status.getSsid(),
                status.getStamp().getSec(),
                transactionTempCache,
                transactionActiveMap,
                onTransactionIgnoredListeners
        );
    }

    /**
     * There is no status check on this path: every transaction status passed in goes through the
     * finish handling.
     */
    public void updateTemp(TransactionStatus status) {
        updateFinishTempCache(
                Utils.getLabel(status),
                status.getSsid(),
                status.getStamp().getSec(),
                transactionTempCache,
                transactionActiveMap,
                onTransactionIgnoredListeners
        );

    }

    /**
     * Reads only this node's active cache, not the shared map.
     */
    @Override
    public boolean isQueryActive(String key) {
        return queryActiveMap.containsKey(key);
    }

    public boolean isTransactionActive(String key) {
        return transactionActiveMap.containsKey(key);
    }

    public void addOnQueryIgnoredListener(Consumer<String> listener) {
        onQueryIgnoredListeners.add(listener);
    }

    public void addOnTransactionIgnoredListener(Consumer<String> listener) {
        onTransactionIgnoredListeners.add(listener);
    }

    public void addOnTransactionActiveListener(Consumer<Set<String>> listener) {
        onTransactionActiveListeners.add(listener);
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Temp entries are promoted before the shared keys are read and listeners run. Because of this
     * order, transactions promoted on this tick are already in the set given to the transaction
     * listeners.
     */
    @Override
    protected void propagateActiveQueries() {
        moveTempQueryToActive();
        moveTempTransactionToActive();
        super.propagateActiveQueries();

        Set<String> activeTransactions = transactionActiveMap.keys();
        onTransactionActiveListeners.forEach(listener -> listener.accept(activeTransactions));
    }

    /**
     * The shared map stores this node's wall-clock time, not the query's stamped start; a failed
     * put is only logged.
     */
    private void putToActive(String queryId) {
        logger.trace("Moving query id {} to active", queryId);
        activeDistributedMap.putAsync(queryId, System.currentTimeMillis()).whenCompleteAsync((o, throwable) -> {
            if (throwable != null) {
                logger.error("Error while putting active query id", throwable);
            }
        });
    }

    /**
     * A new id on a session means the previous one on that session ended. It is judged by the
     * new id's start against its stored start, then replaced.
     */
    private void createTemp(
            String label,
            int sessionId,
            long createdTimeSec,
            Cache<Integer, SessionDto> tempCache,
            Cache<String, Long> activeCache,
            Collection<Consumer<String>> onIgnoredListeners
    ) {
        SessionDto sessionKey = tempCache.get(sessionId);

        if (sessionKey != null) {
            // Both starts are taken from the message stamps.
            long activeTime = (createdTimeSec * 1000L) - sessionKey.getStart();
            // Example with a 10 s timeout: a stored start of 100 000 ms and a new id created at
            // 112 s give 12 000 ms, so the previous id is promoted with its start. A new id at 105
            // s gives 5 000 ms, so the previous id is reported as ignored.
            if (activeTime >= moveToActiveMillis) {
                logger.trace("UpdateTemp: {} - {}", label, sessionKey);
                activeCache.put(sessionKey.getLabel(), sessionKey.getStart());
            } else {
                onIgnoredListeners.forEach(it -> it.accept(sessionKey.getLabel()));
            }
        }

        // Overwrites any earlier entry for the session, so only the newest id is kept per session.
        tempCache.put(sessionId, new SessionDto(createdTimeSec * 1000L, label));
        logger.trace("Added id {} - {} to temp cache", sessionId, label);
    }

    private void updateFinishTempCache(
            String label,
            Integer sessionId,
            long endTimeSec,
            Cache<Integer, SessionDto> tempCache,
            Cache<String, Long> activeCache,
            Collection<Consumer<String>> onIgnoredListeners
    ) {
        // Removing the entry here means a finished id is judged once and cannot be promoted again
        // by the periodic move. Only the entry of this id is taken: a newer id on the session
        // keeps its own.
        SessionDto current = tempCache.peek(sessionId);
        SessionDto sessionKey = current != null && current.getLabel().equals(label)
                && tempCache.removeIfEquals(sessionId, current) ? current : null;

        // Judged the same way as in createTemp, but measured up to the end stamp. A promoted id
        // also gets an expiry, so it leaves the active cache expireAfterFinishMs after this call,
        // which also removes it from the shared map for queries.
        if (sessionKey != null) {
            long activeTime = (endTimeSec * 1000) - sessionKey.getStart();
            if (activeTime >= moveToActiveMillis) {
                logger.trace("UpdateTemp: {} - {}", label, sessionKey);
                activeCache.put(sessionKey.getLabel(), sessionKey.getStart());
                activeCache.expireAt(sessionKey.getLabel(), System.currentTimeMillis() + expireAfterFinishMs);
            } else {
                onIgnoredListeners.forEach(it -> it.accept(sessionKey.getLabel()));
            }
        } else if (activeCache.containsKey(label)) {
            activeCache.expireAt(label, System.currentTimeMillis() + expireAfterFinishMs);
        }
    }

    private void moveTempQueryToActive() {
        moveTempToActive(queryTempCache, queryActiveMap);
    }

    private void moveTempTransactionToActive() {
        moveTempToActive(transactionTempCache, transactionActiveMap);
    }

    /**
     * Promotes every temp entry older than the threshold by wall clock, which is strictly greater
     * than the timeout here. Iterating a copy keeps removals off the live view being walked.
     * removeIfEquals skips an entry that a newer id or a finish replaced in the meantime. The
     * active value is the current time, and no expiry is set here; that waits for the finish.
     */
    private void moveTempToActive(Cache<Integer, SessionDto> cache, Cache<String, Long> activeCache) {
        Map<Integer, SessionDto> activeQueryIds = new HashMap<>(cache.asMap());
        activeQueryIds.forEach((ssid, sessionKey) -> {
            logger.trace("moveTempTransactionToActive: {} (session provider) - {} (cache)", ssid, sessionKey);
            if (System.currentTimeMillis() - sessionKey.getStart() > moveToActiveMillis) {
                logger.trace("moveTempTransactionToActive: Active(local) {}", sessionKey.getLabel());
                if (cache.removeIfEquals(ssid, sessionKey)) {
                    activeCache.put(sessionKey.getLabel(), System.currentTimeMillis());
                }
            }
        });
    }
}

/*
 * Replays buffered query snapshots to the delegate client once the executor message cache is
 * turned off, while this class's own query and transaction create or update calls only log the
 * message. Replay goes straight to the delegate, so these logging overrides are bypassed.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Query;
import ADBCC.agent.TransactionStatus;

import io.arenadata.adcc.agent.cache.ExecutorMessageCache;

import java.util.Objects;

import org.cache2k.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorCacheableAdccClient extends CacheableAdccClient {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorCacheableAdccClient.class);

    public ExecutorCacheableAdccClient(AdccClient delegate,
                                       ExecutorMessageCache cache,
                                       Cache<String, QuerySnapshot> querySnapshotCache) {
        super(delegate, cache, querySnapshotCache);
        // When the cache is disabled, every key is taken out with peekAndRemove. Entries already
        // removed by another caller come back null and are skipped. Each remaining snapshot is
        // replayed with the timeout inherited from the superclass.
        cache.addOnEnableListener(enabled -> {
            if (!enabled) {
                querySnapshotCache.keys()
                        .stream()
                        .map(querySnapshotCache::peekAndRemove)
                        .filter(Objects::nonNull)
                        .forEach(snapshot -> snapshot.apply(delegate, moveToActiveTimeoutSeconds));
            }
        });
    }

    @Override
    public void createQuery(Query query) {
        logger.error(query.toString());
    }

    @Override
    public void updateQuery(Query.QueryStatus queryStatus) {
        logger.error(queryStatus.toString());
    }

    @Override
    public void createOrUpdateTxn(TransactionStatus message) {
        logger.error(message.toString());
    }
}

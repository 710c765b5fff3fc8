/*
 * Adds a rate switch to the dispatching client. The parent's buffering runs only while
 * QpsLimitDispatchMessageCache reports enabled; otherwise queries and transactions go straight to
 * the delegate. Each createQuery increments a counter, and the scheduled updateEnabled call turns
 * buffering on when the count since the last run exceeds qpsLimit. When buffering is switched off,
 * every buffered query and transaction snapshot is removed and replayed to the delegate.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Query;
import ADBCC.agent.TransactionStatus;

import io.arenadata.adcc.agent.cache.QpsLimitDispatchMessageCache;
import io.arenadata.adcc.agent.factory.SchedulerFactory;
import io.arenadata.adcc.agent.scheduler.UpdateEnableCacheScheduler;

import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

import org.cache2k.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchCacheableQpsLimitAdccClient extends DispatchCacheableAdccClient {

    private static final Logger logger = LoggerFactory.getLogger(DispatchCacheableQpsLimitAdccClient.class);

    private final AdccClient delegate;
    private final int qpsLimit;
    private final QpsLimitDispatchMessageCache qpsLimitDispatchMessageCache;
    private final UpdateEnableCacheScheduler updateEnableCacheScheduler;
    private final LongAdder qps = new LongAdder();

    public DispatchCacheableQpsLimitAdccClient(AdccClient delegate,
                                        QpsLimitDispatchMessageCache cache,
                                        Cache<String, QuerySnapshot> querySnapshotCache,
                                        Cache<String, TransactionSnapshot> transactionSnapshotCache,
                                        SchedulerFactory schedulerFactory,
                                        int qpsLimit) {
        super(delegate, cache, querySnapshotCache, transactionSnapshotCache, schedulerFactory);

        this.delegate = delegate;
        this.qpsLimit = qpsLimit;
        this.qpsLimitDispatchMessageCache = cache;
        this.updateEnableCacheScheduler = schedulerFactory.getUpdateEnableCacheScheduler(this);
        this.updateEnableCacheScheduler.schedule();
        // The listener runs on each enable change but acts only when buffering is turned off. It
        // then drains both snapshot caches, because later messages bypass them.
        qpsLimitDispatchMessageCache.addOnEnableListener(enabled -> {
            if (!enabled) {
                querySnapshotCache.keys().stream()
                        .map(querySnapshotCache::peekAndRemove)
                        .filter(Objects::nonNull)
                        .forEach(querySnapshot -> querySnapshot.apply(delegate, moveToActiveTimeoutSeconds));

                transactionSnapshotCache.keys().stream()
                            .map(transactionSnapshotCache::peekAndRemove)
                            .filter(Objects::nonNull)
                            .forEach(transactionSnapshot -> transactionSnapshot.apply(delegate, moveToActiveTimeoutSeconds));
            }
        });
    }

    @Override
    public void createQuery(Query query) {
        // The counter is incremented before the check, so the rate includes every query, buffered
        // or not.
        qps.increment();
        if (qpsLimitDispatchMessageCache.isEnabled()) {
            super.createQuery(query);
        } else {
            // The direct path still increments the query counter that the parent's createQuery
            // would otherwise increment.
            incrementQueryCount();
            delegate.createQuery(query);
        }
    }

    @Override
    public void updateQuery(Query.QueryStatus queryStatus) {
        if (qpsLimitDispatchMessageCache.isEnabled()) {
            super.updateQuery(queryStatus);
        } else {
            delegate.updateQuery(queryStatus);
        }
    }

    @Override
    public void createOrUpdateTxn(TransactionStatus message) {
        if (qpsLimitDispatchMessageCache.isEnabled()) {
            super.createOrUpdateTxn(message);
        } else {
            incrementTransactionCount(message);
            delegate.createOrUpdateTxn(message);
        }
    }

    public void updateEnabled() {
        long value = qps.sumThenReset();
        logger.trace("TPS: " + value);
        // Example: with qpsLimit 100, 150 queries since the last run enable buffering, and 80 in
        // the next run disable it again.
        qpsLimitDispatchMessageCache.updateEnabled(value > qpsLimit);
    }

    @Override
    public void stop() {
        // The rate scheduler stops before the parent stops its counter scheduler and the message
        // cache.
        updateEnableCacheScheduler.stop();
        super.stop();
    }
}

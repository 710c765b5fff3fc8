/*
 * Extends the buffering client to query creation, query status updates and transactions;
 * transactions are held in their own TransactionSnapshot cache. A new query is counted, stored in
 * its snapshot and registered as temporary in DispatchMessageCache. Later statuses go to the
 * delegate if the query is active and to the snapshot if not. Transactions follow the same
 * pattern, starting with an ACTIVE status. Cache listeners replay transaction snapshots when they
 * turn active and drop ignored snapshots. A scheduler periodically flushes the counters to the
 * delegate.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Query;
import ADBCC.agent.TransactionStatus;

import io.arenadata.adcc.agent.cache.DispatchMessageCache;
import io.arenadata.adcc.agent.factory.SchedulerFactory;
import io.arenadata.adcc.agent.scheduler.AddMetricCountersScheduler;
import io.arenadata.adcc.agent.utils.Utils;

import java.util.concurrent.atomic.LongAdder;

import org.cache2k.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchCacheableAdccClient extends CacheableAdccClient {

    private static final Logger logger = LoggerFactory.getLogger(DispatchCacheableAdccClient.class);

    /**
     * Counters accumulate between scheduler runs and are read and cleared together in
     * addMetricCounters.
     */
    private final LongAdder transactionCount = new LongAdder();
    private final LongAdder queryCount = new LongAdder();
    private final AddMetricCountersScheduler addMetricCountersScheduler;
    private final DispatchMessageCache cache;
    protected final Cache<String, TransactionSnapshot> transactionSnapshotCache;

    public DispatchCacheableAdccClient(AdccClient delegate,
                                DispatchMessageCache cache,
                                Cache<String, QuerySnapshot> querySnapshotCache,
                                Cache<String, TransactionSnapshot> transactionSnapshotCache,
                                SchedulerFactory schedulerFactory) {
        super(delegate, cache, querySnapshotCache);

        this.cache = cache;
        this.transactionSnapshotCache = transactionSnapshotCache;
        cache.addOnQueryIgnoredListener(querySnapshotCache::remove);
        cache.addOnTransactionActiveListener(activeTransaction -> activeTransaction.forEach(this::checkTransactionSnapshot));
        cache.addOnTransactionIgnoredListener(transactionSnapshotCache::remove);
        this.addMetricCountersScheduler = schedulerFactory.getAddTransactionCountScheduler(this);
        addMetricCountersScheduler.schedule();
    }

    @Override
    public void createQuery(Query query) {
        incrementQueryCount();
        // A new query is always buffered, never sent directly. createTemp then registers its id in
        // the dispatch cache with the stamp's seconds.
        querySnapshotCache.computeIfAbsent(Utils.getLabel(query.getQueryId()), k -> new QuerySnapshot()).setQuery(query);
        cache.createTemp(query.getQueryId(), query.getStamp().getSec());
    }

    @Override
    public void updateQuery(Query.QueryStatus queryStatus) {
        String label = Utils.getLabel(queryStatus.getQueryId());
        if (cache.isQueryActive(label)) {
            logger.trace("Update query (active) {}", queryStatus);
            delegate.updateQuery(queryStatus);
        } else {
            logger.trace("Update query (temp) {}", queryStatus);
            querySnapshotCache.computeIfAbsent(label, k -> new QuerySnapshot()).addQueryStatus(queryStatus);
        }
        // updateTemp runs after routing, so this status is sent or stored according to the query's
        // state before the update.
        cache.updateTemp(queryStatus);
    }

    public void addMetricCounters() {
        // sumThenReset reads and zeroes each counter, so each run reports only what has arrived
        // since the previous run.
        delegate.addMetricCounters(transactionCount.sumThenReset(), queryCount.sumThenReset());
    }

    @Override
    public void stop() {
        addMetricCountersScheduler.stop();
        super.stop();
    }

    @Override
    public void createOrUpdateTxn(TransactionStatus message) {
        incrementTransactionCount(message);
        String label = Utils.getLabel(message);
        // An ACTIVE message starts a transaction: like createQuery, it is always buffered and
        // registered as temporary. Every other status is routed by whether the label is already
        // active.
        if (TransactionStatus.Status.ACTIVE.equals(message.getStatus())) {
            transactionSnapshotCache.computeIfAbsent(label, k -> new TransactionSnapshot()).setTransaction(message);
            cache.createTemp(message);
        } else {
            if (cache.isTransactionActive(label)) {
                logger.trace("Update transaction (active) {}", message);
                delegate.createOrUpdateTxn(message);
            } else {
                logger.trace("Update transaction (temp) {}", message);
                transactionSnapshotCache.computeIfAbsent(label, k -> new TransactionSnapshot()).addStatus(message);
            }
            cache.updateTemp(message);
        }
    }

    /**
     * Only ACTIVE messages are counted, so a transaction's later status updates add nothing to the
     * count.
     */
    protected void incrementTransactionCount(TransactionStatus message) {
        if (TransactionStatus.Status.ACTIVE.equals(message.getStatus())) {
            transactionCount.increment();
        }
    }

    protected void incrementQueryCount() {
        queryCount.increment();
    }

    private void checkTransactionSnapshot(String label) {
        // Same remove-then-replay step as the query checkSnapshot, applied to transaction
        // snapshots.
        TransactionSnapshot transactionSnapshot = transactionSnapshotCache.peekAndRemove(label);
        logger.trace("Transaction checkSnapshot: {} - {}", label, transactionSnapshot);
        if (transactionSnapshot != null) {
            transactionSnapshot.apply(delegate, moveToActiveTimeoutSeconds);
        }
    }
}

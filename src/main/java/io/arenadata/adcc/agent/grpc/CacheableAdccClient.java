/*
 * Wraps an AdccClient so that plan, node metric, node status and spill messages for a query are
 * held back until the query becomes active. Each message's query id is reduced to a label. If
 * MessageCache reports the label active, the message goes to the delegate at once; otherwise it is
 * added to that label's QuerySnapshot in querySnapshotCache. When MessageCache reports newly
 * active labels, the constructor's listener removes each label's snapshot and replays it to the
 * delegate. Resource group, metric and counter calls always pass straight through.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Plan;
import ADBCC.agent.ProcessMetricSnapshot;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.TransactionResourceGroup;

import io.arenadata.adcc.agent.cache.MessageCache;
import io.arenadata.adcc.agent.service.Stoppable;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.Utils;

import org.cache2k.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CacheableAdccClient implements AdccClient, Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(CacheableAdccClient.class);

    protected final AdccClient delegate;
    protected final Cache<String, QuerySnapshot> querySnapshotCache;
    protected final int moveToActiveTimeoutSeconds;
    private final MessageCache messageCache;

    public CacheableAdccClient(AdccClient delegate,
                               MessageCache messageCache,
                               Cache<String, QuerySnapshot> querySnapshotCache) {
        this.delegate = delegate;
        this.messageCache = messageCache;
        // Timeout in seconds, default 5, read once at construction and passed to every snapshot
        // replay.
        this.moveToActiveTimeoutSeconds = PropertyService.getProperty("queryIdCache.moveToActiveTimeoutSeconds", 5);
        this.querySnapshotCache = querySnapshotCache;
        // The listener receives the batch of labels that became active; an empty batch returns
        // early and skips the size logging.
        this.messageCache.addOnActiveListener(activeQueries -> {
            if (activeQueries.isEmpty()) {
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("QuerySnapshotCache size {} before move activeQueries {}", querySnapshotCache.asMap().size(), activeQueries.size());
            }
            long start = System.currentTimeMillis();
            activeQueries.forEach(this::checkSnapshot);
            if (logger.isDebugEnabled()) {
                logger.debug("QuerySnapshotCache size {} after move activeQueries {}. Time {} ms",
                        querySnapshotCache.asMap().size(), activeQueries.size(), System.currentTimeMillis() - start);
            }
        });
    }

    @Override
    public void createNodeMetric(Plan.Node.NodeMetric nodeMetric) {
        String label = Utils.getLabel(nodeMetric.getQueryId());
        if (messageCache.isQueryActive(label)) {
            delegate.createNodeMetric(nodeMetric);
        } else {
            // computeIfAbsent creates the snapshot on the first buffered message for a label, so
            // the plan, metrics and statuses of one query collect in a single entry.
            querySnapshotCache.computeIfAbsent(label, k -> new QuerySnapshot()).addNodeMetric(nodeMetric);
        }
    }

    @Override
    public void createPlan(Plan plan) {
        String label = Utils.getLabel(plan.getQueryId());
        if (messageCache.isQueryActive(label)) {
            delegate.createPlan(plan);
        } else {
            querySnapshotCache.computeIfAbsent(label, k -> new QuerySnapshot()).setPlan(plan);
        }
    }

    @Override
    public void updatePlan(Plan.Node.NodeStatus nodeStatus) {
        String label = Utils.getLabel(nodeStatus.getQueryId());
        if (messageCache.isQueryActive(label)) {
            delegate.updatePlan(nodeStatus);
        } else {
            querySnapshotCache.computeIfAbsent(label, k -> new QuerySnapshot()).addNodeStatus(nodeStatus);
        }
    }

    @Override
    public void updateResourceGroup(TransactionResourceGroup resourceGroup) {
        delegate.updateResourceGroup(resourceGroup);
    }

    @Override
    public void sendMetrics(ProcessMetricSnapshot metricSnapshot) {
        delegate.sendMetrics(metricSnapshot);
    }

    @Override
    public void updateSpills(SpillAggregateSnapshot spills) {
        // Spills are handled one query at a time: each is sent as its own one-element
        // SpillAggregateSnapshot or stored on its query's snapshot. One batch can therefore be
        // partly sent and partly buffered.
        spills.getSpillsList().forEach(spill -> {
            String label = Utils.getLabel(spill.getQueryId());
            if (messageCache.isQueryActive(label)) {
                delegate.updateSpills(SpillAggregateSnapshot.newBuilder()
                        .addSpills(spill)
                        .build());
            } else {
                querySnapshotCache.computeIfAbsent(label, k -> new QuerySnapshot())
                        .setSpillAggregate(spill);
            }
        });
    }

    @Override
    public void addMetricCounters(long transactionCount, long queryCount) {
        delegate.addMetricCounters(transactionCount, queryCount);
    }

    @Override
    public void stop() {
        messageCache.stop();
    }

    private void checkSnapshot(String label) {
        // peekAndRemove takes the entry out before it is replayed, so a label reported active
        // twice replays its snapshot only once; a label with no entry is skipped.
        QuerySnapshot querySnapshot = querySnapshotCache.peekAndRemove(label);
        logger.trace("Query checkSnapshot: {} - {}", label, querySnapshot);
        if (querySnapshot != null) {
            querySnapshot.apply(delegate, moveToActiveTimeoutSeconds);
        }
    }
}

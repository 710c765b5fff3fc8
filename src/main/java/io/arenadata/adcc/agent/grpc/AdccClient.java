/*
 * Declares the calls through which the agent hands query, plan, node metric, transaction, resource
 * group, process metric and spill messages to the backends, plus a pair of counters.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Plan;
import ADBCC.agent.ProcessMetricSnapshot;
import ADBCC.agent.Query;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.TransactionResourceGroup;
import ADBCC.agent.TransactionStatus;

/**
 * What the agent sends to the backends.
 */
public interface AdccClient {
    void createQuery(Query query);

    void updateQuery(Query.QueryStatus queryStatus);

    void createNodeMetric(Plan.Node.NodeMetric nodeMetric);

    void createPlan(Plan plan);

    void updatePlan(Plan.Node.NodeStatus nodeStatus);

    void updateResourceGroup(TransactionResourceGroup message);

    void createOrUpdateTxn(TransactionStatus message);

    void sendMetrics(ProcessMetricSnapshot processMetric);

    void updateSpills(SpillAggregateSnapshot spillAggregateSnapshot);

    /**
     * Takes the transaction count and the query count together in one call.
     */
    void addMetricCounters(long transactionCount, long queryCount);
}

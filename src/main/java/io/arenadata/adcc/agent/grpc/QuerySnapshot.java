/*
 * Holds one query's messages as serialized protobuf bytes and later replays them to a client in
 * order: the query, its statuses, the plan, node metrics, executing node statuses, final node
 * statuses, then the spill aggregate. The add and set methods fill it. apply sends everything and
 * empties it, or drops it unsent when the query finished quickly.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.SpillAggregateSnapshot;

import com.google.protobuf.InvalidProtocolBufferException;

import io.arenadata.adcc.agent.utils.QueryConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuerySnapshot {
    private final List<byte[]> queryStatuses = new ArrayList<>();
    private final List<byte[]> nodeMetrics = new ArrayList<>();
    /**
     * Node statuses are keyed by node id, so a newer status for a node replaces the older one.
     * Executing and other statuses are kept apart so the last of each is sent, executing first.
     */
    private final Map<Integer, byte[]> executingNodeStatuses = new HashMap<>();
    private final Map<Integer, byte[]> finishNodeStatuses = new HashMap<>();
    private byte[] query;
    private byte[] plan;
    private byte[] spillAggregate;
    /**
     * startSec comes from setQuery and endSec from the last finished status added, both in whole
     * seconds.
     */
    private long startSec;
    private long endSec;

    public void apply(AdccClient client, int moveToActiveTimeoutSeconds) {
        try {
            if (query != null) {
                // The short-query check runs only when a query was set and a finished status was
                // seen. With start 100, end 103 and a timeout of 5, the 3-second span is below 5,
                // so everything is discarded unsent.
                if (endSec > 0 && (endSec - startSec) < moveToActiveTimeoutSeconds) {
                    clean();
                    return;
                }
                client.createQuery(Query.parseFrom(query));
            }
            for (byte[] queryStatus : queryStatuses) {
                client.updateQuery(Query.QueryStatus.parseFrom(queryStatus));
            }
            if (plan != null) {
                client.createPlan(Plan.parseFrom(plan));
            }
            for (byte[] nodeMetric : nodeMetrics) {
                client.createNodeMetric(Plan.Node.NodeMetric.parseFrom(nodeMetric));
            }
            // HashMap iteration gives no defined order across node ids.
            for (byte[] nodeStatus : executingNodeStatuses.values()) {
                client.updatePlan(Plan.Node.NodeStatus.parseFrom(nodeStatus));
            }
            for (byte[] nodeStatus : finishNodeStatuses.values()) {
                client.updatePlan(Plan.Node.NodeStatus.parseFrom(nodeStatus));
            }
            if (spillAggregate != null) {
                client.updateSpills(
                    SpillAggregateSnapshot.newBuilder()
                        .addSpills(SpillAggregateSnapshot.SpillAggregate.parseFrom(spillAggregate))
                        .build()
                );
            }
            clean();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }
    }

    private void clean() {
        query = null;
        plan = null;
        spillAggregate = null;
        queryStatuses.clear();
        nodeMetrics.clear();
        executingNodeStatuses.clear();
        finishNodeStatuses.clear();
    }

    public void addQueryStatus(Query.QueryStatus queryStatus) {
        if (QueryConstants.FINISHED_STATUSES.contains(queryStatus.getStatus())) {
            endSec = queryStatus.getStamp().getSec();
        }
        queryStatuses.add(queryStatus.toByteArray());
    }

    public void addNodeMetric(Plan.Node.NodeMetric nodeMetric) {
        nodeMetrics.add(nodeMetric.toByteArray());
    }

    public void addNodeStatus(Plan.Node.NodeStatus nodeStatus) {
        if (nodeStatus.getStatus().equals(Plan.Node.NodeStatus.Status.EXECUTING)) {
            executingNodeStatuses.put(nodeStatus.getNodeId(), nodeStatus.toByteArray());
        } else {
            finishNodeStatuses.put(nodeStatus.getNodeId(), nodeStatus.toByteArray());
        }
    }

    public void setPlan(Plan plan) {
        this.plan = plan.toByteArray();
    }

    public void setSpillAggregate(SpillAggregateSnapshot.SpillAggregate spillAggregate) {
        this.spillAggregate = spillAggregate.toByteArray();
    }

    public void setQuery(Query query) {
        this.startSec = query.getStamp().getSec();
        this.query = query.toByteArray();
    }
}

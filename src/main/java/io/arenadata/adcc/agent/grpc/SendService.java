/*
 * Routes a generic protobuf message to the matching AdccClient method by its concrete class. This
 * gives a single entry point for producers that hold only the Message type.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.TransactionResourceGroup;
import ADBCC.agent.TransactionStatus;

import com.google.protobuf.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendService.class);

    private final AdccClient client;

    public SendService(AdccClient client) {
        this.client = client;
    }

    public void add(Message message) {
        try {
            Class<? extends Message> clazz = message.getClass();
            // Classes are compared for exact equality, so only the listed generated classes match;
            // any other class is logged as unknown and dropped.
            if (clazz == Query.class) {
                client.createQuery((Query) message);
            } else if (clazz == Query.QueryStatus.class) {
                client.updateQuery((Query.QueryStatus) message);
            } else if (clazz == Plan.class) {
                client.createPlan((Plan) message);
            } else if (clazz == Plan.Node.NodeStatus.class) {
                client.updatePlan((Plan.Node.NodeStatus) message);
            } else if (clazz == Plan.Node.NodeMetric.class) {
                client.createNodeMetric((Plan.Node.NodeMetric) message);
            } else if (clazz == SpillAggregateSnapshot.class) {
                client.updateSpills((SpillAggregateSnapshot) message);
            } else if (clazz == TransactionResourceGroup.class) {
                client.updateResourceGroup((TransactionResourceGroup) message);
            } else if (clazz == TransactionStatus.class) {
                client.createOrUpdateTxn((TransactionStatus) message);
            } else {
                LOGGER.error("Unknown class: " + clazz.getName());
            }
        } catch (Exception e) {
            LOGGER.error("Error while processing message: {}", e.getMessage());
        }
    }
}

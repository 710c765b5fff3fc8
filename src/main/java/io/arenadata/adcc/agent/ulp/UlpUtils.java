/*
 * Maps each packet type number of the socket header to the generated message class that the joined
 * bytes of such a message decode into.
 */
package io.arenadata.adcc.agent.ulp;

import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.TransactionResourceGroup;
import ADBCC.agent.TransactionStatus;

/**
 * Holds only constants; the private constructor keeps it from being instantiated.
 */
public final class UlpUtils {

    /**
     * The message class of each packet type: the type is the index. Type 0 is not used.
     */
    public static final Class<?>[] PACKET_TYPE_TO_CLASS = {
            null,
            Query.class,
            Query.QueryStatus.class,
            Plan.class,
            Plan.Node.NodeStatus.class,
            Plan.Node.NodeMetric.class,
            Plan.Node.NodeStatusMetric.class,
            SpillAggregateSnapshot.class,
            TransactionResourceGroup.class,
            TransactionStatus.class
    };

    private UlpUtils() {
    }
}

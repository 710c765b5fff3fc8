/*
 * Parses one reassembled message into the protobuf class chosen by its type index in
 * UlpUtils.PACKET_TYPE_TO_CLASS. It then runs the result through filterAndSend, which splits,
 * converts and validates it before counting it and adding it to SendService. When copy_factor is
 * positive, copyFactor extra copies follow, each with the query ccnt rewritten by
 * Utils.getCopyCcnt. Any exception is logged and swallowed, and call() always returns null.
 */
package io.arenadata.adcc.agent.ulp;

import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.QueryId;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.SpillSnapshot;

import com.google.protobuf.Message;

import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.provider.CounterServiceProvider;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.Utils;
import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.util.EurekaUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UlpWorkerTask implements Callable<Message> {

    private static final Logger logger = LoggerFactory.getLogger(UlpWorkerTask.class);

    /**
     * Parameter types for the reflective lookup of each message class's static parseFrom(byte[]).
     */
    private static final Class<?>[] BYTE_ARRAY_CLASS = new Class[] { byte[].class };
    /**
     * Query statuses that validateMessage drops.
     */
    private static final Collection<Query.QueryStatus.Status> SKIP_STATUS_LIST = Arrays.asList(
            Query.QueryStatus.Status.EXISTING,
            Query.QueryStatus.Status.PLANNING,
            Query.QueryStatus.Status.FINISHING,
            Query.QueryStatus.Status.BLOCKED,
            Query.QueryStatus.Status.IDLE_TRANSACTION
    );

    private final UlpMessage message;
    private final CounterService<String> inCounter = CounterServiceProvider.getIn();
    private final int maxMessageKbSize;
    private final SendService sendService;
    private final int copyFactor;

    public UlpWorkerTask(UlpMessage message, SendService sendService, int maxMessageKbSize) {
        this.message = message;
        this.sendService = sendService;
        this.maxMessageKbSize = maxMessageKbSize;
        // Read once per task; the default 0 turns copying off.
        this.copyFactor = PropertyService.getProperty("copy_factor", 0);
    }

    @Override
    public Message call() {
        return processPacket(message);
    }

    private Message processPacket(UlpMessage message) {
        try {
            // A type outside the table throws ArrayIndexOutOfBoundsException, which the catch
            // below logs.
            Class<?> clazz = UlpUtils.PACKET_TYPE_TO_CLASS[message.getType()];
            Method m = clazz.getMethod("parseFrom", BYTE_ARRAY_CLASS);
            byte[] data = message.getData();
            // The assembled buffer can be longer than the declared length, so it is cut down.
            // Example: 4096 bytes with a total length of 3000 keep bytes 0 to 2999. A shorter
            // buffer is left as is.
            if (data.length > message.getTotalLength()) {
                data = Arrays.copyOfRange(data, 0, message.getTotalLength());
            }
            // The null target works because parseFrom is static.
            Message protoMsg = (Message) m.invoke(null, new Object[]{data});
            process(protoMsg, clazz);
            if (copyFactor > 0) {
                // Copies are numbered 1 to copyFactor, so with copy_factor 2 the message goes
                // through filtering three times. An exception in any copy skips the copies after
                // it.
                IntStream.rangeClosed(1, copyFactor)
                        .forEach(i -> process(getCopyProtoMessage(i, protoMsg, clazz), clazz));
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    // Builds the i-th copy of a message with a changed query ccnt
    private Message getCopyProtoMessage(int i, Message protoMsg, Class<?> clazz) {
        // Each branch rebuilds the message with only the ccnt of its QueryId replaced; every other
        // field is kept from the builder copy.
        if (clazz == Query.class) {
            Query msg = (Query)protoMsg;
            return Query.newBuilder(msg)
                    .setQueryId(QueryId.newBuilder(msg.getQueryId())
                            .setCcnt(Utils.getCopyCcnt(msg.getQueryId().getCcnt(), copyFactor, i))
                    ).build();
        } else if (clazz == Query.QueryStatus.class) {
            Query.QueryStatus msg = (Query.QueryStatus)protoMsg;
            return Query.QueryStatus.newBuilder(msg)
                    .setQueryId(QueryId.newBuilder(msg.getQueryId())
                            .setCcnt(Utils.getCopyCcnt(msg.getQueryId().getCcnt(), copyFactor, i))
                    ).build();
        } else if (clazz == Plan.Node.NodeStatus.class) {
            Plan.Node.NodeStatus msg = (Plan.Node.NodeStatus)protoMsg;
            return Plan.Node.NodeStatus.newBuilder(msg)
                    .setQueryId(QueryId.newBuilder(msg.getQueryId())
                            .setCcnt(Utils.getCopyCcnt(msg.getQueryId().getCcnt(), copyFactor, i))
                    ).build();
        } else if (clazz == Plan.Node.NodeMetric.class) {
            Plan.Node.NodeMetric msg = (Plan.Node.NodeMetric)protoMsg;
            return Plan.Node.NodeMetric.newBuilder(msg)
                    .setQueryId(QueryId.newBuilder(msg.getQueryId())
                            .setCcnt(Utils.getCopyCcnt(msg.getQueryId().getCcnt(), copyFactor, i))
                    ).build();
        } else if (clazz == Plan.Node.NodeStatusMetric.class) {
            Plan.Node.NodeStatusMetric msg = (Plan.Node.NodeStatusMetric)protoMsg;
            return Plan.Node.NodeStatusMetric.newBuilder(msg)
                    .setQueryId(QueryId.newBuilder(msg.getQueryId())
                            .setCcnt(Utils.getCopyCcnt(msg.getQueryId().getCcnt(), copyFactor, i))
                    ).build();
        } else if (clazz == Plan.class) {
            Plan msg = (Plan)protoMsg;
            return Plan.newBuilder(msg)
                    .setQueryId(QueryId.newBuilder(msg.getQueryId())
                            .setCcnt(Utils.getCopyCcnt(msg.getQueryId().getCcnt(), copyFactor, i))
                    ).build();
        } else if (clazz == SpillAggregateSnapshot.class) {
            // This type holds a list of spills, each with its own query id, so the list is cleared
            // and refilled with rewritten spills.
            SpillAggregateSnapshot msg = (SpillAggregateSnapshot) protoMsg;
            return SpillAggregateSnapshot.newBuilder(msg).clearSpills()
                    .addAllSpills(msg.getSpillsList().stream()
                            .map(spill -> SpillAggregateSnapshot.SpillAggregate.newBuilder(spill)
                                    .setQueryId(QueryId.newBuilder(spill.getQueryId())
                                            .setCcnt(Utils.getCopyCcnt(spill.getQueryId().getCcnt(), copyFactor, i)))
                                    .build()
                            ).collect(Collectors.toList())
                    ).build();
        }
        // Any other class, including SpillSnapshot, comes back unchanged, so its copies duplicate
        // the original.
        return protoMsg;
    }

    private void process(Message protoMsg, Class<?> clazz) {
        // Counts each accepted message under its name before adding it, and logs at debug when add
        // takes more than 500 ms.
        filterAndSend(protoMsg, clazz, msg -> {
            inCounter.inc(EurekaUtils.getMessageName(msg));
            long start = System.currentTimeMillis();
            sendService.add(msg);
            long time = System.currentTimeMillis() - start;
            if (time > 500) {
                logger.debug("Handle message took {} ms", time);
            }
        });
    }

    private void filterAndSend(Message protoMsg, Class<?> clazz, Consumer<Message> sender) {
        if (clazz == Query.class) {
            Query query = (Query) protoMsg;
            logger.trace("Query create. IN: {} - {}", Utils.getLabel(query.getQueryId()), query.getText());
        }

        // One snapshot is split into one per query id, each keeping the original cluster and
        // stamp. Example: spills for queries A, A and B give two snapshots with two and one
        // spills. Each part is validated on its own, so an oversized part drops only itself. The
        // order of the parts follows groupingBy and is not fixed.
        if (clazz == SpillSnapshot.class) {
            SpillSnapshot spillSnapshot = (SpillSnapshot) protoMsg;

            // Split the snapshot into one snapshot per query
            spillSnapshot.getSpillsList().stream()
                    .collect(Collectors.groupingBy(SpillSnapshot.Spill::getQueryId, Collectors.toList()))
                    .entrySet().stream()
                    .map(Map.Entry::getValue)
                    .map(spills -> SpillSnapshot.newBuilder()
                            .addAllSpills(spills)
                            .setCluster(spillSnapshot.getCluster())
                            .setStamp(spillSnapshot.getStamp()).build()
                    )
                    .filter(snapshot -> validateMessage(snapshot, clazz))
                    .forEach(sender);
        } else if (clazz == Plan.Node.NodeStatusMetric.class && validateMessage(protoMsg, clazz)) {
            // A valid NodeStatusMetric is sent as a NodeMetric with only query id, node id,
            // segment id, stamp and tuple count. An invalid one falls to the last branch, is
            // validated again there and is dropped.
            Plan.Node.NodeStatusMetric nsm = (Plan.Node.NodeStatusMetric) protoMsg;
            protoMsg = Plan.Node.NodeMetric.newBuilder()
                    .setQueryId(nsm.getQueryId())
                    .setNodeId(nsm.getNodeId())
                    .setSegId(nsm.getSegId())
                    .setStamp(nsm.getStamp())
                    .setTuplesCount(nsm.getTuplesCount())
                    .build();
            sender.accept(protoMsg);
        } else if (validateMessage(protoMsg, clazz)) {
            sender.accept(protoMsg);
        }
    }

    private boolean validateMessage(Message protoMsg, Class<?> clazz) {

        // Integer division rounds down and the test uses <=. Example: 1500 bytes count as 1 KB and
        // are skipped under a limit of 1, while 900 bytes count as 0 and pass.
        int messageSize = protoMsg.getSerializedSize() / 1024;
        boolean skippedMessage = maxMessageKbSize <= messageSize;
        if (skippedMessage) {
            logger.debug("### Proto msg was skipped by size: {} >= {}", messageSize, maxMessageKbSize);
            return false;
        }

        // The type checks run only after the size check passes, and at most one of them matches a
        // given class.
        if (clazz == Query.QueryStatus.class) {
            Query.QueryStatus queryStatus = (Query.QueryStatus) protoMsg;
            skippedMessage = SKIP_STATUS_LIST.contains(queryStatus.getStatus());
            if (skippedMessage) {
                logger.debug("### Query.QueryStatus protoMsg was skipped");
            }
        }

        if (clazz == Plan.Node.NodeStatus.class) {
            Plan.Node.NodeStatus nodeStatus = (Plan.Node.NodeStatus) protoMsg;
            // Nodes planned locally and nodes still in INITIALIZE are dropped.
            skippedMessage = nodeStatus.getLocallyPlanned() || Plan.Node.NodeStatus.Status.INITIALIZE.equals(nodeStatus.getStatus());
            if (skippedMessage) {
                logger.debug("### Plan.Node.NodeStatus protoMsg was skipped");
            }
        }

        return !skippedMessage;
    }

}

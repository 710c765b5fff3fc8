/*
 * Buffers query, plan, node and transaction messages in bounded per-type queues and sends them in
 * batches to QUERY servers; process metrics, spills and metric counters go straight to one SYSTEM
 * server. Producers only offer to the queues, and a caller must invoke send periodically so each
 * non-empty queue is drained on the worker pool. Routing keeps the messages of one query on one
 * server. A failed call removes its server from GrpcServersService and retries with a smaller
 * budget; when the budget runs out, the messages are counted as failed.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.adccService.AdccServiceModel;
import ADBCC.agent.Plan;
import ADBCC.agent.ProcessMetricSnapshot;
import ADBCC.agent.Query;
import ADBCC.agent.QueryId;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.TransactionResourceGroup;
import ADBCC.agent.TransactionStatus;

import com.google.protobuf.Empty;

import io.arenadata.adcc.agent.dto.ServerDto;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.common.CommonConfiguration;
import io.arenadata.adcc.common.model.role.ServerRole;
import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.util.EurekaUtils;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcClient implements AdccClient {

    private static final Logger logger = LoggerFactory.getLogger(GrpcClient.class);

    /**
     * Cluster number stamped on every outgoing batch and on spill and counter requests.
     */
    private final int cluster;

    private final GrpcServersService serversService;

    /**
     * Counts, per message name, the messages a server acknowledged; failedCounter counts those
     * given up because retries ran out or no server was available.
     */
    private final CounterService<String> outCounter;

    private final CounterService<String> failedCounter;

    /**
     * Incremented for each ENDED query status and for each plan node status; queryCreateCounter
     * counts createQuery calls.
     */
    private final AtomicLong queryDoneCounter = new AtomicLong();

    private final AtomicLong queryCreateCounter = new AtomicLong();


    /**
     * Each queue is an ArrayBlockingQueue with its own capacity; offer on a full queue returns
     * false and the message is discarded without being counted.
     */
    private final Queue<Query> queryQueue;

    private final Queue<Query.QueryStatus> queryStatusQueue;

    private final Queue<Plan.Node.NodeMetric> nodeMetricQueue;

    private final Queue<Plan> planQueue;

    private final Queue<Plan.Node.NodeStatus> nodeStatusQueue;

    private final Queue<TransactionResourceGroup> transactionResourceGroupQueue;

    private final Queue<TransactionStatus> transactionStatusQueue;

    /**
     * Pool that runs the drain and send of each queue, so send returns without waiting on the
     * network.
     */
    private final ExecutorService workers;

    /**
     * Total attempts per message set: with the default of 3, a batch is tried, retried after a
     * first error, retried again after a second, and counted as failed after a third.
     */
    private final int retryCount;

    public GrpcClient(int cluster,
                      GrpcServersService grpcServersService,
                      CounterService<String> outCounter,
                      CounterService<String> failedCounter,
                      ExecutorService executorService) {
        this.cluster = cluster;
        this.serversService = grpcServersService;
        this.outCounter = outCounter;
        this.failedCounter = failedCounter;
        // Each queue capacity reads its own property and falls back to grpcQueueDefaultLimit,
        // which itself defaults to 10000.
        int defaultLimit = PropertyService.getProperty("grpcQueueDefaultLimit", 10_000);
        queryQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcQueryQueueLimit", defaultLimit));
        queryStatusQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcQueryStatusQueueLimit", defaultLimit));
        nodeMetricQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcNodeMetricQueueLimit", defaultLimit));
        planQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcPlanQueueLimit", defaultLimit));
        nodeStatusQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcNodeStatusQueueLimit", defaultLimit));
        transactionResourceGroupQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcTransactionResourceGroupQueueLimit", defaultLimit));
        transactionStatusQueue = new ArrayBlockingQueue<>(PropertyService.getProperty("grpcTransactionStatusQueueLimit", defaultLimit));
        this.workers = executorService;
        this.retryCount = PropertyService.getProperty("grpc-client.retry-count", 3);
    }

    /**
     * True when GrpcServersService lists at least one server for the role.
     */
    public boolean isReady(ServerRole role) {
        return !serversService.getServers(role).isEmpty();
    }

    @Override
    public void createQuery(Query query) {
        queryCreateCounter.incrementAndGet();
        queryQueue.offer(query);
    }

    @Override
    public void updateQuery(Query.QueryStatus queryStatus) {
        // ENDED statuses are counted before queuing; the status itself is queued whatever its
        // value.
        if (queryStatus.getStatus() == Query.QueryStatus.Status.ENDED) {
            queryDoneCounter.incrementAndGet();
        }
        queryStatusQueue.offer(queryStatus);
    }

    @Override
    public void createNodeMetric(Plan.Node.NodeMetric nodeMetric) {
        nodeMetricQueue.offer(nodeMetric);
    }

    @Override
    public void createPlan(Plan plan) {
        planQueue.offer(plan);
    }

    @Override
    public void updatePlan(Plan.Node.NodeStatus nodeStatus) {
        queryDoneCounter.incrementAndGet();
        nodeStatusQueue.offer(nodeStatus);
    }

    @Override
    public void updateResourceGroup(TransactionResourceGroup message) {
        transactionResourceGroupQueue.offer(message);
    }

    @Override
    public void createOrUpdateTxn(TransactionStatus message) {
        transactionStatusQueue.offer(message);
    }

    @Override
    public void sendMetrics(ProcessMetricSnapshot processMetric) {
        // Sent at once to one SYSTEM server instead of being queued, and counted under its message
        // name if it cannot be delivered.
        sendSystem(
                (server, observer) -> server.getStub().createProcessMetric(processMetric, observer),
                EurekaUtils.getMessageName(processMetric),
                retryCount
        );
    }

    @Override
    public void updateSpills(SpillAggregateSnapshot spillAggregateSnapshot) {
        // Protobuf messages are immutable, so the cluster is set on a rebuilt copy and the
        // caller's snapshot keeps its own value.
        SpillAggregateSnapshot request = spillAggregateSnapshot.toBuilder()
            .setCluster(cluster)
            .build();
        sendSystem(
                (server, observer) -> server.getStub().updateSpills(request, observer),
                EurekaUtils.getMessageName(request),
                retryCount
        );
    }

    @Override
    public void addMetricCounters(long transactionCount, long queryCount) {
        // The timestamp is whole epoch seconds taken from the shared system clock at the moment of
        // this call.
        AdccServiceModel.MetricCounters request = AdccServiceModel.MetricCounters.newBuilder()
                .setDatetimeSec(Instant.now(CommonConfiguration.SYSTEM_CLOCK).getEpochSecond())
                .setCluster(cluster)
                .setTransactionCount(transactionCount)
                .setQueryCount(queryCount)
                .build();
        sendSystem(
                (server, observer) -> server.getStub().addMetricCounters(request, observer),
                EurekaUtils.getMessageName(request),
                retryCount
        );
    }

    public void send() {
        // The server count is read once here and captured by every routing function below, while
        // each batch is later matched against a server list fetched again in the worker.
        List<ServerDto> servers = serversService.getServers(ServerRole.QUERY);
        int serversSize = servers.size();
        if (serversSize > 0) {
            // Queries, statuses, node metrics, plans and node statuses all route by query id, so
            // every message of one query reaches the same server while the server count is
            // unchanged.
            sendQuery(
                    queryQueue,
                    value -> getServerNumber(serversSize, value.getQueryId()),
                    (server, values) -> observer -> server.getStub().createQueries(
                            AdccServiceModel.Queries.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
            sendQuery(
                    queryStatusQueue,
                    value -> getServerNumber(serversSize, value.getQueryId()),
                    (server, values) -> observer -> server.getStub().updateQueries(
                            AdccServiceModel.QueryStatuses.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
            sendQuery(
                    nodeMetricQueue,
                    value -> getServerNumber(serversSize, value.getQueryId()),
                    (server, values) -> observer -> server.getStub().createNodeMetrics(
                            AdccServiceModel.NodeMetrics.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
            sendQuery(
                    planQueue,
                    value -> getServerNumber(serversSize, value.getQueryId()),
                    (server, values) -> observer -> server.getStub().createPlans(
                            AdccServiceModel.Plans.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
            sendQuery(
                    nodeStatusQueue,
                    value -> getServerNumber(serversSize, value.getQueryId()),
                    (server, values) -> observer -> server.getStub().updatePlans(
                            AdccServiceModel.NodeStatuses.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
            // Every resource group update goes to the first server in the list.
            sendQuery(
                    transactionResourceGroupQueue,
                    value -> 0,
                    (server, values) -> observer -> server.getStub().updateResourceGroups(
                            AdccServiceModel.TransactionResourceGroups.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
            // Transactions route by local transaction id modulo the server count; for example,
            // lxid 7 with 3 servers goes to server 1.
            sendQuery(
                    transactionStatusQueue,
                    value -> value.getVxid().getLxid() % serversSize,
                    (server, values) -> observer -> server.getStub().createOrUpdateTxns(
                            AdccServiceModel.TransactionStatuses.newBuilder()
                                    .setCluster(cluster)
                                    .addAllData(values)
                                    .build(),
                            observer
                    )
            );
        }
    }

    /**
     * Schedules a drain only when the queue has items. The worker polls as many items as the queue
     * holds when the task starts, so anything offered afterwards waits for the next send call.
     */
    private <T> void sendQuery(Queue<T> queue,
                               Function<T, Integer> serverFunc,
                               BiFunction<ServerDto, Collection<T>, Consumer<StreamObserver<Empty>>> stubConsumer) {
        if (!queue.isEmpty()) {
            workers.execute(() -> {
                List<T> metrics = IntStream.range(0, queue.size())
                        .mapToObj(i -> queue.poll())
                        .collect(Collectors.toList());
                send(ServerRole.QUERY, metrics, serverFunc, stubConsumer, retryCount);
            });
        }
    }

    /**
     * Picks the SYSTEM server with the smallest target string, so calls keep going to that server
     * until it is removed. On error, the observer removes it and calls again with one fewer try.
     * At zero tries, or with no server left, the message counts once as failed.
     */
    private <T> void sendSystem(BiConsumer<ServerDto, StreamObserver<Empty>> consumer,
                                String messageName, int retry) {
        if (retry == 0) {
            failedCounter.inc(messageName);
            return;
        }
        Optional<ServerDto> optServer = serversService.getServers(ServerRole.SYSTEM)
                .stream()
                .min(Comparator.comparing(ServerDto::getTarget));
        if (optServer.isPresent()) {
            ServerDto server = optServer.get();
            Runnable failFunc = () -> {
                serversService.remove(server);
                sendSystem(consumer, messageName, retry - 1);
            };
            consumer.accept(server, getStreamObserver(messageName, 1, failFunc));
        } else {
            logger.debug("There are no servers available to send metrics");
            failedCounter.inc(messageName);
        }
    }

    /**
     * Groups the batch by server index and sends each group with its own observer. A failure
     * therefore removes only that group's server and retries only that group, against a freshly
     * fetched server list. The first element's message name labels the counters for the whole
     * batch.
     */
    private <T> void send(ServerRole serverRole, List<T> metrics,
                          Function<T, Integer> serverFunc,
                          BiFunction<ServerDto, Collection<T>, Consumer<StreamObserver<Empty>>> consumer,
                          int retry) {
        if (!metrics.isEmpty()) {
            String messageName = EurekaUtils.getMessageName(metrics.get(0));
            if (retry == 0) {
                failedCounter.add(messageName, metrics.size());
                return;
            }
            List<ServerDto> servers = serversService.getServers(serverRole);
            if (!servers.isEmpty()) {
                metrics.stream()
                        .collect(Collectors.groupingBy(serverFunc, Collectors.toList()))
                        .forEach((serverNumber, values) -> {
                            try {
                                // The index was computed from the server count read in send. If
                                // the list has since shrunk, get throws and the catch counts the
                                // group as failed instead of retrying it.
                                ServerDto server = servers.get(serverNumber);
                                if (server != null) {
                                    Runnable failFunc = () -> {
                                        serversService.remove(server);
                                        send(serverRole, values, serverFunc, consumer, retry - 1);
                                    };
                                    consumer.apply(server, values)
                                            .accept(getStreamObserver(messageName, values.size(), failFunc));
                                } else {
                                    // A null entry skips this attempt and retries with one fewer
                                    // try.
                                    send(serverRole, values, serverFunc, consumer, retry - 1);
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                failedCounter.add(messageName, values.size());
                            }
                        });
            } else {
                logger.debug("There are no servers available to send metrics");
                failedCounter.add(messageName, metrics.size());
            }
        }
    }

    /**
     * One observer per call: a response adds the message count to outCounter, an error runs the
     * retry action, and completion adds nothing further.
     */
    private StreamObserver<Empty> getStreamObserver(String messageName, int size, Runnable failFunc) {
        return new StreamObserver<Empty>() {
            @Override
            public void onNext(Empty value) {
                outCounter.add(messageName, size);
            }

            @Override
            public void onError(Throwable t) {
                failFunc.run();
            }

            @Override
            public void onCompleted() {
            }
        };
    }

    /**
     * Hashes the tmid-ssid-ccnt string, clears the sign bit so the value is non-negative, then
     * takes it modulo the server count. For example, a hash of -5 becomes 2147483643, which
     * selects server 0 of 3.
     */
    private int getServerNumber(int size, QueryId queryId) {
        return ((queryId.getTmid() + "-" + queryId.getSsid() + "-" + queryId.getCcnt()).hashCode() & 0x7fffffff) % size;
    }

}

/*
 * Wires the agent's workers together and runs their lifecycle. The constructor chooses how
 * outgoing data is sent: in OLAP mode it goes through a caching client built from PropertyService
 * settings and Hazelcast message caches, and otherwise it goes straight through the plain gRPC
 * client. The source executor, three schedulers and the gRPC server are created up front, started
 * together by run and shut down by stop. Only the caching client is optional, so stop skips it
 * when it was never built.
 */
package io.arenadata.adcc.agent;

import ADBCC.agent.GpRole;

import io.arenadata.adcc.agent.cache.HazelcastConfiguration;
import io.arenadata.adcc.agent.cache.PropertiesHazelcastAddressProvider;
import io.arenadata.adcc.agent.factory.ExecutorFactory;
import io.arenadata.adcc.agent.factory.SchedulerFactory;
import io.arenadata.adcc.agent.grpc.CacheableAdccClient;
import io.arenadata.adcc.agent.grpc.DispatchCacheableAdccClient;
import io.arenadata.adcc.agent.grpc.DispatchCacheableQpsLimitAdccClient;
import io.arenadata.adcc.agent.grpc.ExecutorCacheableAdccClient;
import io.arenadata.adcc.agent.grpc.GrpcClient;
import io.arenadata.adcc.agent.grpc.GrpcServer;
import io.arenadata.adcc.agent.grpc.QuerySnapshot;
import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.grpc.TransactionSnapshot;
import io.arenadata.adcc.agent.metrics.ProcessMetricService;
import io.arenadata.adcc.agent.metrics.oshi.SystemInfoExtended;
import io.arenadata.adcc.agent.metrics.service.ConfCpuClockTimeProviderImpl;
import io.arenadata.adcc.agent.metrics.service.GpMetricsProcessorImpl;
import io.arenadata.adcc.agent.metrics.service.ProcessMetricServiceImpl;
import io.arenadata.adcc.agent.properties.AdccAgentProperties;
import io.arenadata.adcc.agent.properties.SourceExecutorProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.scheduler.ProcessMetricScheduler;
import io.arenadata.adcc.agent.scheduler.SendMetricsScheduler;
import io.arenadata.adcc.agent.scheduler.UpdateClusterArchivedScheduler;
import io.arenadata.adcc.agent.service.SourceExecutor;
import io.arenadata.adcc.agent.service.Stoppable;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the constructor, run and stop are public; the caching-client setup is private to
 * construction.
 */
public class AdccAgent implements Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(AdccAgent.class);

    private final SourceExecutor sourceExecutor;
    private final SendMetricsScheduler sendMetricsScheduler;
    private final ProcessMetricScheduler processMetricScheduler;
    private final UpdateClusterArchivedScheduler updateClusterArchivedScheduler;
    /**
     * Null unless olapMode was true at construction; stop relies on this to decide whether the
     * client needs shutting down.
     */
    private final CacheableAdccClient cacheableAdccClient;
    private final GrpcServer grpcServer;

    /**
     * Only the source executor's SendService depends on olapMode; the send-metrics and
     * process-metric paths always receive the raw grpcClient.
     */
    public AdccAgent(GrpcClient grpcClient,
                     AdccAgentProperties properties,
                     ExecutorFactory executorFactory,
                     SchedulerFactory schedulerFactory,
                     ClusterArchivedProvider clusterArchivedProvider,
                     GrpcServer grpcServer,
                     boolean olapMode
    ) {
        logger.info(" ADCC_Agent constructor start");
        ProcessMetricService processMetricService =
                new ProcessMetricServiceImpl(new SystemInfoExtended(new ConfCpuClockTimeProviderImpl()), new GpMetricsProcessorImpl());
        SendService sendService;

        // In OLAP mode the SendService writes through the caching client that wraps grpcClient;
        // otherwise it writes to grpcClient directly.
        if (olapMode) {
            cacheableAdccClient = getCacheableAdccClient(grpcClient, schedulerFactory);

            sendService = new SendService(cacheableAdccClient);
        } else {
            cacheableAdccClient = null;
            sendService = new SendService(grpcClient);
        }

        sourceExecutor = executorFactory.getSourceExecutor(
                new SourceExecutorProperties(),
                clusterArchivedProvider,
                properties.getUlpWorkerProperties(),
                sendService);

        // Uses grpcClient directly even in OLAP mode, so metric sends never go through the
        // snapshot caches.
        sendMetricsScheduler = schedulerFactory.getSendMetricsScheduler(
                grpcClient, properties.getExecuteSendMetricsDelay());
        processMetricScheduler = schedulerFactory.getProcessMetricScheduler(executorFactory.getProcessMetricExecutor(
                properties.getClusterName(), grpcClient, clusterArchivedProvider, processMetricService));
        updateClusterArchivedScheduler = schedulerFactory.getUpdateClusterArchivedScheduler(clusterArchivedProvider,
                properties.getUpdateClusterArchivedDelay());
        this.grpcServer = grpcServer;
        logger.info(" ADCC_Agent constructor stop");
    }

    /**
     * Starts the source executor, then schedules the three periodic tasks, then starts the gRPC
     * server.
     */
    public void run() {
        sourceExecutor.start();
        processMetricScheduler.schedule();
        sendMetricsScheduler.schedule();
        updateClusterArchivedScheduler.schedule();
        grpcServer.start();
    }

    /**
     * Stops the components in almost the same order as run, except that the send-metrics scheduler
     * stops before the process-metric one. The caching client is stopped last, after everything
     * that could still write through it.
     */
    @Override
    public void stop() {
        sourceExecutor.stop();
        sendMetricsScheduler.stop();
        processMetricScheduler.stop();
        updateClusterArchivedScheduler.stop();
        grpcServer.stop();
        // Only happens in OLAP mode; otherwise the field is null and nothing is called.
        Optional.ofNullable(cacheableAdccClient).ifPresent(CacheableAdccClient::stop);
    }

    /**
     * Builds the query-snapshot cache and a Hazelcast configuration, then picks the client type
     * from the role and the QPS-limit setting. The dispatch role gets a transaction-snapshot cache
     * and either the QPS-limited or the plain dispatch client, and the execute role gets the
     * executor client.
     */
    private CacheableAdccClient getCacheableAdccClient(final GrpcClient grpcClient,
                                                       final SchedulerFactory schedulerFactory) {
        int moveToActiveTimeoutSeconds = PropertyService.getProperty("queryIdCache.moveToActiveTimeoutSeconds", 5);
        // With the default move-to-active timeout of 5 seconds, the default expiration is 5 * 2 +
        // 5 = 15 seconds.
        int expireTime = PropertyService.getProperty("querySnapshotCache.expirationSeconds",
                moveToActiveTimeoutSeconds * 2 + 5);

        // Rejects an expiration shorter than the move-to-active timeout: 10 and 8 throws, while 5
        // and 15 passes. The error aborts construction of the agent.
        if (moveToActiveTimeoutSeconds > expireTime) {
            throw new IllegalStateException("querySnapshotCache.expirationSeconds " +
                    "can't be more than queryIdCache.moveToActiveTimeoutSeconds");
        }

        // The empty anonymous subclass lets cache2k capture the generic key and value types.
        // Entries expire the given number of seconds after their last write, and capacity defaults
        // to 1,000,000 entries.
        final Cache<String, QuerySnapshot> snapshotCache = new Cache2kBuilder<String, QuerySnapshot>() {}
                .name("querySnapshotCache")
                .expireAfterWrite(expireTime, TimeUnit.SECONDS)
                .entryCapacity(PropertyService.getProperty("querySnapshotCache.capacity", 1_000_000))
                .build();

        // Defaults to true, so unless it is configured otherwise the agent takes the DISPATCH
        // role. The same flag names the role passed to Hazelcast and selects the branch below.
        boolean isDispatch = PropertyService.getProperty("utility.service.enabled", true);
        HazelcastConfiguration hazelcastConfiguration = new HazelcastConfiguration(
                new PropertiesHazelcastAddressProvider(),
                PropertyService.getProperty("clusterName"),
                isDispatch ? GpRole.DISPATCH.name() : GpRole.EXECUTE.name());

        if (isDispatch) {
            // Shares the same expiration as the query-snapshot cache but has its own capacity
            // setting, again 1,000,000 by default.
            final Cache<String, TransactionSnapshot> transactionSnapshotCache = new Cache2kBuilder<String, TransactionSnapshot>() {}
                    .name("transactionSnapshotCache")
                    .expireAfterWrite(expireTime, TimeUnit.SECONDS)
                    .entryCapacity(PropertyService.getProperty("transactionSnapshotCache.capacity", 1_000_000))
                    .build();

            // When the QPS limit is enabled, the limit value is parsed with Integer.parseInt and
            // has no default, so a non-numeric value throws NumberFormatException during
            // construction.
            return PropertyService.getProperty("queryIdCache.qpsLimit.enabled", false)
                    ? new DispatchCacheableQpsLimitAdccClient(grpcClient,
                        hazelcastConfiguration.createQpsLimitDispatchMessageCache(),
                        snapshotCache,
                        transactionSnapshotCache,
                        schedulerFactory,
                        Integer.parseInt(PropertyService.getProperty("queryIdCache.qpsLimit.value"))
                    )
                    : new DispatchCacheableAdccClient(grpcClient,
                        hazelcastConfiguration.createDispatchMessageCache(),
                        snapshotCache,
                        transactionSnapshotCache,
                        schedulerFactory
                    );
        } else {
            // The execute role uses only the query-snapshot cache and the executor message cache;
            // it has no transaction cache.
            return new ExecutorCacheableAdccClient(grpcClient, hazelcastConfiguration.createExecutorMessageCache(), snapshotCache);
        }
    }
}

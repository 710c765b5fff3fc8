/*
 * Constructs long-running workers from configuration. getSourceExecutor accepts only the source
 * type "ujni". For it, it builds one fixed worker pool and two UlpConsumer instances, one on the
 * ULP socket and one on the node-metric socket, both in the same socket folder, and wraps them in
 * a SocketExecutor; any other source type throws. getProcessMetricExecutor builds the process
 * metric executor, keyed by a hash of the lowercased cluster name.
 */
package io.arenadata.adcc.agent.factory;

import io.arenadata.adcc.agent.enums.ThreadNames;
import io.arenadata.adcc.agent.grpc.AdccClient;
import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.metrics.ProcessMetricService;
import io.arenadata.adcc.agent.metrics.executor.ProcessMetricExecutor;
import io.arenadata.adcc.agent.properties.ProcessMetricExecutorProperties;
import io.arenadata.adcc.agent.properties.SourceExecutorProperties;
import io.arenadata.adcc.agent.properties.UlpWorkerProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.service.SourceExecutor;
import io.arenadata.adcc.agent.service.impl.SocketExecutor;
import io.arenadata.adcc.agent.ulp.UlpServer;
import io.arenadata.adcc.agent.ulp.jni.SocketParam;
import io.arenadata.adcc.agent.ulp.jni.UdsService;
import io.arenadata.adcc.agent.ulp.jni.UlpConsumer;
import io.arenadata.adcc.agent.utils.AdccThreadFactory;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.common.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {

    public static final int DEFAULT_WORKERS_POOL_SIZE = 10;

    /**
     * A single shared thread factory instance is handed to every SocketExecutor this factory
     * creates.
     */
    private final ThreadFactory threadFactory = ThreadFactory.getInstance();

    public SourceExecutor getSourceExecutor(SourceExecutorProperties execProperties,
                                            ClusterArchivedProvider clusterArchivedProvider,
                                            UlpWorkerProperties ulpProperties,
                                            SendService sendService) {
        // equals is called on the configured value, so a null source raises a NullPointerException
        // rather than the IllegalArgumentException below.
        if (execProperties.getSource().equals("ujni")) {
            ExecutorService executorService = getExecutorService();
            String socketFolder = PropertyService.getProperty("socketFolder");
            String ulpServerSocketName = PropertyService.getProperty("ulpSocketName");
            String nodeMetricSocketName = PropertyService.getProperty("nodeMetricSocketName");

            // Both consumers share the one executor service created above, so their work competes
            // for the same pool threads.
            List<UlpServer> servers = Arrays.asList(
                    new UlpConsumer(new UdsService(new SocketParam(socketFolder, ulpServerSocketName)),
                            clusterArchivedProvider, ulpProperties, executorService, ThreadNames.ULP_SERVER, sendService),
                    new UlpConsumer(new UdsService(new SocketParam(socketFolder, nodeMetricSocketName)),
                            clusterArchivedProvider, ulpProperties, executorService, ThreadNames.NODE_METRIC_SERVER, sendService)
            );
            return new SocketExecutor(servers, threadFactory);
        } else {
            throw new IllegalArgumentException("main(): Unknown source type: " + execProperties.getSource());
        }
    }

    private static ExecutorService getExecutorService() {
        // Pool size comes from the workerPoolSize property and falls back to 10 when unset. Each
        // call creates a new pool whose threads come from AdccThreadFactory given the name
        // ulp.server.
        int workerPoolSize = PropertyService.getProperty("workerPoolSize", DEFAULT_WORKERS_POOL_SIZE);
        return Executors.newFixedThreadPool(workerPoolSize, new AdccThreadFactory("ulp.server"));
    }

    public ProcessMetricExecutor getProcessMetricExecutor(String clusterName,
                                                          AdccClient adccService,
                                                          ClusterArchivedProvider clusterArchivedProvider,
                                                          ProcessMetricService processMetricService) {
        // The cluster name is reduced to a hash of its lowercase form, so names that differ only
        // in case give the same key.
        return new ProcessMetricExecutor(adccService, processMetricService,
                StringUtil.getHashcodeFromLowerCaseString(clusterName),
                new ProcessMetricExecutorProperties(),
                clusterArchivedProvider);
    }

}

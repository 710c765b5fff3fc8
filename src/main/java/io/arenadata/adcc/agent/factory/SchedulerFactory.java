/*
 * Builds the agent's schedulers, one new object per call, from the service each one drives and,
 * for most, a delay in milliseconds.
 */
package io.arenadata.adcc.agent.factory;

import io.arenadata.adcc.agent.grpc.DispatchCacheableAdccClient;
import io.arenadata.adcc.agent.grpc.DispatchCacheableQpsLimitAdccClient;
import io.arenadata.adcc.agent.grpc.GrpcClient;
import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.agent.metrics.executor.ProcessMetricExecutor;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.scheduler.AddMetricCountersScheduler;
import io.arenadata.adcc.agent.scheduler.GrpcServerServiceScheduler;
import io.arenadata.adcc.agent.scheduler.ProcessMetricScheduler;
import io.arenadata.adcc.agent.scheduler.SendMetricsScheduler;
import io.arenadata.adcc.agent.scheduler.UpdateClusterArchivedScheduler;
import io.arenadata.adcc.agent.scheduler.UpdateEnableCacheScheduler;

public class SchedulerFactory {

    /**
     * Each call gives a new scheduler, so two calls give two independent schedulers.
     */
    public SendMetricsScheduler getSendMetricsScheduler(GrpcClient grpcClient, int delayMs) {
        return new SendMetricsScheduler(grpcClient, delayMs);
    }

    /**
     * Runs every getInterval() seconds of the executor.
     */
    public ProcessMetricScheduler getProcessMetricScheduler(ProcessMetricExecutor processMetricExecutor) {
        // The period comes from the executor itself rather than from the caller.
        return new ProcessMetricScheduler(processMetricExecutor, processMetricExecutor.getInterval());
    }

    /**
     * delayMs goes to the scheduler as given, in milliseconds.
     */
    public UpdateClusterArchivedScheduler getUpdateClusterArchivedScheduler(ClusterArchivedProvider provider, int delayMs) {
        return new UpdateClusterArchivedScheduler(provider, delayMs);
    }

    public GrpcServerServiceScheduler getGrpcServerServiceScheduler(GrpcServersService grpcServersService, int delayMs) {
        return new GrpcServerServiceScheduler(grpcServersService, delayMs);
    }

    /**
     * Takes no delay argument; only the client is passed to AddMetricCountersScheduler.
     */
    public AddMetricCountersScheduler getAddTransactionCountScheduler(DispatchCacheableAdccClient client) {
        return new AddMetricCountersScheduler(client);
    }

    /**
     * Likewise, only the client is passed, with no delay.
     */
    public UpdateEnableCacheScheduler getUpdateEnableCacheScheduler(DispatchCacheableQpsLimitAdccClient client) {
        return new UpdateEnableCacheScheduler(client);
    }
}

/*
 * Runs GrpcClient.send through AbstractScheduler, passing the delay unchanged.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.grpc.GrpcClient;

public class SendMetricsScheduler extends AbstractScheduler {

    public SendMetricsScheduler(GrpcClient grpcClient, int delay) {
        super(grpcClient::send, delay, "SendMetricsScheduler");
    }
}

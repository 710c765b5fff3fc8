/*
 * Runs updateBackendServers on GrpcServersService through AbstractScheduler, using the caller's
 * delay unchanged.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.grpc.GrpcServersService;

public class GrpcServerServiceScheduler extends AbstractScheduler {

    public GrpcServerServiceScheduler(GrpcServersService grpcServersService, long delay) {
        super(grpcServersService::updateBackendServers, delay, "GrpcServerServiceScheduler");
    }
}

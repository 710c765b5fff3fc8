/*
 * Keeps a cached flag saying whether one cluster is archived, refreshed by asking the query-role
 * gRPC servers. update() asks the servers in turn and stores the first answer it gets, while get()
 * returns the stored value with no remote call, so it reads false until an update succeeds. A
 * server whose call throws is logged and removed from GrpcServersService.
 */
package io.arenadata.adcc.agent.provider;

import ADBCC.adccService.AdccServiceModel;

import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.common.model.role.ServerRole;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterArchivedProvider {
    private static final Logger logger = LoggerFactory.getLogger(ClusterArchivedProvider.class);

    /**
     * Left unchanged when no server answers, so a failed update never resets an earlier true.
     */
    private boolean isArchived = false;
    private final GrpcServersService grpcServersService;
    private final AdccServiceModel.ClusterArchivedRequest request;

    public ClusterArchivedProvider(GrpcServersService grpcServersService, int cluster) {
        this.grpcServersService = grpcServersService;
        this.request = AdccServiceModel.ClusterArchivedRequest.newBuilder().setCluster(cluster).build();
    }

    public boolean get() {
        return isArchived;
    }

    public void update() {
        try {
            logger.debug("Cluster status update");
            // findAny on this lazy stream stops at the first server that answers, so later servers
            // are not asked at all.
            Optional<Boolean> result = grpcServersService.getServers(ServerRole.QUERY)
                    .stream()
                    .map(server -> {
                        try {
                            return server.getBlockStub().isArchived(request).getIsArchived();
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            grpcServersService.remove(server);
                            // Null marks a failed server and is dropped by the filter below.
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .findAny();
            if (result.isPresent()) {
                isArchived = result.get();
            } else {
                logger.error("Can't get cluster status");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}

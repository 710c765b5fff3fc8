/*
 * Lists the backend servers of one role, removes a single server, and refreshes the whole set from
 * the registry.
 */
package io.arenadata.adcc.agent.grpc;

import io.arenadata.adcc.agent.dto.ServerDto;
import io.arenadata.adcc.common.model.role.ServerRole;

import java.util.List;

/**
 * The backend servers that the registry names, by role.
 */
public interface GrpcServersService {
    List<ServerDto> getServers(ServerRole role);

    void remove(ServerDto serverDto);

    void updateBackendServers();
}

/*
 * Keeps a per-role list of reachable backend servers, refreshed from discovery registries and
 * pruned when a server stops answering. The constructor builds one discovery blocking stub per
 * registry URL. updateBackendServers asks these registries in order for the server list, then for
 * each listed server either keeps the existing entry with the same target and instance id or
 * replaces it with a new, health-checked entry added to each of its roles. remove drops a server
 * from every role, but only after its own health check fails. Every read and write of serversMap
 * synchronizes on that map, and the channels of dropped entries are shut down.
 */
package io.arenadata.adcc.agent.grpc.impl;

import ADBCC.AdccServiceGrpc;
import ADBCC.DiscoveryServerServiceGrpc;
import ADBCC.discovery.DiscoveryModel;

import com.google.protobuf.Empty;
import com.google.protobuf.ProtocolStringList;

import io.arenadata.adcc.agent.dto.ServerDto;
import io.arenadata.adcc.agent.dto.StubsDto;
import io.arenadata.adcc.agent.factory.GrpcStubFactory;
import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.agent.properties.GrpcServersServiceProperties;
import io.arenadata.adcc.common.model.role.ServerRole;
import io.grpc.ManagedChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing grpc connections based on backend servers. Is used to find that if server is changed
 * and then it updates the server list
 */
public class GrpcServersServiceImpl implements GrpcServersService {
    private final static Logger logger = LoggerFactory.getLogger(GrpcServersServiceImpl.class);
    private final static String REMOVE_SERVER_INFO_MESSAGE = "Removed server: {}";

    /**
     * Built once in the constructor and used by every later update; registry URLs the factory
     * can't make a stub for are left out.
     */
    private final Collection<DiscoveryServerServiceGrpc.DiscoveryServerServiceBlockingStub> stubs;
    /**
     * Holds one mutable list per ServerRole value from the start, so get(role) returns a list for
     * every role; the map is also the lock object for every access to those lists.
     */
    private final Map<ServerRole, List<ServerDto>> serversMap = Arrays.stream(ServerRole.values())
            .collect(Collectors.toMap(Function.identity(), role -> new ArrayList<>()));
    private final GrpcServersServiceProperties properties;
    private final GrpcStubFactory grpcStubFactory;

    public GrpcServersServiceImpl(GrpcServersServiceProperties properties,
                                  GrpcStubFactory grpcStubFactory) {
        this.properties = properties;
        this.grpcStubFactory = grpcStubFactory;
        // Must run after properties and grpcStubFactory are assigned, since getStubs reads both
        // fields.
        this.stubs = getStubs(properties.getServiceRegistryUrls());
    }

    @Override
    public List<ServerDto> getServers(ServerRole role) {
        // Returns a copy taken under the lock on serversMap, so later changes don't reach callers.
        synchronized (serversMap) {
            return List.copyOf(serversMap.get(role));
        }
    }

    @Override
    public void remove(ServerDto serverDto) {
        // Any exception, including one from shutting down the channel, is logged and not rethrown.
        try {
            // AtomicBoolean because the flag is set inside a lambda and read after the lock is
            // released.
            AtomicBoolean deleted = new AtomicBoolean();

            synchronized (serversMap) {
                // A server that is in no role list is ignored, so removing an unknown or already
                // removed server does nothing.
                if (serversMap.values().stream().flatMap(Collection::stream).anyMatch(serverDto::equals)) {
                    try {
                        // A server that still answers the health check stays in the map; only a
                        // failed check leads to removal.
                        serverDto.getBlockStub().healthCheck(Empty.getDefaultInstance());
                    } catch (Exception e) {
                        // The same entry can sit in several role lists, so it is removed from each
                        // one.
                        serversMap.values().forEach((servers) -> {
                            if (servers.remove(serverDto)) {
                                deleted.set(true);
                            }
                        });
                    }
                }
            }

            // The channel is shut down and the removal logged outside the lock, and only by the
            // call that actually removed the entry.
            if (deleted.get()) {
                ((ManagedChannel) serverDto.getStub().getChannel()).shutdown();
                logger.info(REMOVE_SERVER_INFO_MESSAGE, serverDto);
            }
        } catch (Exception e) {
            logger.error("Error while removing server " + serverDto, e);
        }
    }

    @Override
    public void updateBackendServers() {
        try {
            // Fetched before taking the lock, so the remote discovery calls don't block getServers
            // or remove. If every registry fails or returns nothing, the list is empty and no
            // entry changes; servers absent from the list are never dropped here.
            Collection<DiscoveryModel.BackendServer> backendServers = getBackendServers();
            synchronized (serversMap) {
                // Snapshot of the distinct entries across all roles, taken before any change, used
                // to match incoming servers by target.
                Set<ServerDto> existServers = serversMap.values().stream().flatMap(Collection::stream)
                         .collect(Collectors.toSet());
                backendServers.forEach((backendServer) -> {
                    // ServerRole.valueOf throws on an unknown role name; this runs outside the
                    // per-server try, so it ends the whole loop and is logged by the outer catch.
                    Set<ServerRole> roles = getRolesFromString(backendServer.getRolesList());
                    Optional<ServerDto> optExistServer = existServers.stream()
                            .filter((server) -> server.getTarget().equals(backendServer.getTarget()))
                            .findAny();
                    try {
                        if (optExistServer.isPresent()) {
                            ServerDto existServer = optExistServer.get();
                            // Same target and same instance id means the registered server is
                            // unchanged, so its entry and channel are kept and its roles are not
                            // re-read.
                            if (existServer.getInstanceId().equals(backendServer.getId())) {
                                return;
                            }
                            // Same target with another instance id: the old entry is removed from
                            // every role and its channel shut down before the new stubs are built.
                            AtomicBoolean deleted = new AtomicBoolean();
                            serversMap.forEach((serverRole, serverDtos) -> {
                                if (serverDtos.remove(existServer)) {
                                    deleted.set(true);
                                }
                            });
                            if (deleted.get()) {
                                try {
                                    ((ManagedChannel) existServer.getStub().getChannel()).shutdown();
                                } catch (Exception e) {
                                    logger.error("Error while removing server " + existServer, e);
                                }
                                logger.info(REMOVE_SERVER_INFO_MESSAGE, existServer);
                            }
                        }
                        StubsDto<AdccServiceGrpc.AdccServiceStub, AdccServiceGrpc.AdccServiceBlockingStub> stubsDto =
                                grpcStubFactory.getAdccServiceStubs(backendServer.getTarget(),
                                        properties.getGrpcTimeout(),
                                        properties.getGrpcRetryCount())
                                .orElseThrow(Exception::new);
                        // The new server must answer a health check before it is added. If it
                        // fails, its new channel is shut down, and the replaced entry is already gone.
                        try {
                            stubsDto.getBlockingStub().healthCheck(Empty.getDefaultInstance());
                        } catch (Exception e) {
                            ((ManagedChannel) stubsDto.getStub().getChannel()).shutdown();
                            throw e;
                        }
                        ServerDto serverDto = new ServerDto(
                                backendServer.getTarget(),
                                stubsDto.getStub(),
                                stubsDto.getBlockingStub(),
                                backendServer.getId()
                        );
                        // Adds the new entry to each role listed for it; the contains check keeps
                        // a role list from holding it twice.
                        roles.forEach((role) -> {
                            if (!serversMap.get(role).contains(serverDto)) {
                                serversMap.get(role).add(serverDto);
                            }
                        });
                        logger.info("Added server: {}", serverDto.getTarget());
                    } catch (Exception e) {
                        // A failure for one server is logged with its target and does not stop the
                        // loop over the others.
                        logger.warn(String.format("Registered server %s isn't available", backendServer.getTarget()),
                                e);
                    }
                });
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private Collection<DiscoveryServerServiceGrpc.DiscoveryServerServiceBlockingStub> getStubs(
            Collection<String> targets) {
        // Keeps the registry order, which getBackendServers relies on.
        return targets.stream()
                .map((target) -> grpcStubFactory.getDiscoveryBlockingStub(target, properties.getGrpcTimeout(),
                        properties.getGrpcRetryCount()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Collection<DiscoveryModel.BackendServer> getBackendServers() {
        // The stream is lazy, so registries are queried in order and the first non-empty answer
        // wins; a later registry is called only when the earlier ones failed or returned no
        // servers.
        return stubs.stream().map(this::getBackendServers)
                   .filter((c) -> !c.isEmpty())
                   .findFirst()
                   .orElse(Collections.emptyList());
    }

    private Collection<DiscoveryModel.BackendServer> getBackendServers(
            DiscoveryServerServiceGrpc.DiscoveryServerServiceBlockingStub stub) {
        try {
            return stub.getAdccServers(Empty.getDefaultInstance()).getTargetsList();
        } catch (Exception e) {
            // Call errors are logged at trace level only and become an empty list, so a failing
            // registry just passes the turn to the next one.
            logger.trace(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    private Set<ServerRole> getRolesFromString(ProtocolStringList roles) {
        // Each role name is trimmed before lookup, and the Set merges repeats, e.g. two entries
        // that differ only in surrounding spaces become one role.
        return roles.stream().map((r) -> ServerRole.valueOf(r.trim())).collect(Collectors.toSet());
    }
}

/*
 * Drives GrpcServersServiceImpl through a fake registry whose announced list the test edits
 * between updates. The stub factory is wrapped to collect the channel of every stub it makes, so
 * the test can check which channels were shut down. The single test covers several behaviours: a
 * server that is down is never added but is tried again on each update, a changed id replaces the
 * server and closes its old channel, a server no longer announced is removed only when it stops
 * answering, and lists already returned do not change under later removals.
 */
package io.arenadata.adcc.agent.grpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.AdccServiceGrpc;

import io.arenadata.adcc.agent.dto.ServerDto;
import io.arenadata.adcc.agent.dto.StubsDto;
import io.arenadata.adcc.agent.factory.GrpcStubFactory;
import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.agent.grpc.TestBackend;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.common.model.role.ServerRole;
import io.grpc.ManagedChannel;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrpcServersServiceImplTest {

    @TempDir
    Path folder;

    @Test
    void addsAnsweringServersByRoleReplacesANewIdAndDropsAServerOnlyWhenItIsGone() throws Exception {
        TestBackend first = new TestBackend();
        TestBackend second = new TestBackend();
        TestBackend down = new TestBackend();
        String downTarget = down.target();
        // Copy-on-write because the registry reads this list on a gRPC thread while the test edits
        // it.
        List<String> announced = new CopyOnWriteArrayList<>(List.of(first.target() + "|QUERY",
                second.target() + "|QUERY,SYSTEM", downTarget + "|QUERY"));
        // The target is taken before shutdown, so this server is announced but never answers.
        down.server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        List<ManagedChannel> channels = new CopyOnWriteArrayList<>();
        // Calls the real factory and records each channel it builds, including those for servers
        // that turn out to be down.
        Supplier<GrpcStubFactory> factory = () -> new GrpcStubFactory(new SslProperties()) {
            @Override
            public Optional<StubsDto<AdccServiceGrpc.AdccServiceStub, AdccServiceGrpc.AdccServiceBlockingStub>> getAdccServiceStubs(
                    String target, int timeout, int retryCount) {
                Optional<StubsDto<AdccServiceGrpc.AdccServiceStub, AdccServiceGrpc.AdccServiceBlockingStub>> stubs =
                        super.getAdccServiceStubs(target, timeout, retryCount);
                stubs.ifPresent(dto -> channels.add((ManagedChannel) dto.getStub().getChannel()));
                return stubs;
            }
        };

        GrpcServersService servers = TestBackend.serversService(folder, announced, factory);
        // The down server is missing, and the order follows the announced list.
        assertEquals(List.of(first.target(), second.target()), TestBackend.targets(servers, ServerRole.QUERY));
        assertEquals(List.of(second.target()), TestBackend.targets(servers, ServerRole.SYSTEM));
        // Each pass tries the server that is down again; the channel of each try is shut down.
        servers.updateBackendServers();
        // One try during setup and one in this update, each leaving its own shut-down channel to
        // the down target.
        assertEquals(2, channels.stream().filter(channel -> channel.authority().equals(downTarget))
                .filter(ManagedChannel::isShutdown).count());

        ServerDto replaced = servers.getServers(ServerRole.SYSTEM).get(0);
        // Same target and roles under a new id, which counts as a restarted server.
        announced.set(1, second.target() + "|QUERY,SYSTEM|restarted");
        servers.updateBackendServers();
        ServerDto restarted = servers.getServers(ServerRole.SYSTEM).get(0);
        assertEquals("restarted", restarted.getInstanceId());
        // The new instance replaces the old one in QUERY as well, at the same position.
        assertEquals(restarted.getInstanceId(), servers.getServers(ServerRole.QUERY).get(1).getInstanceId());
        assertTrue(((ManagedChannel) replaced.getStub().getChannel()).isShutdown());

        // The registry no longer names it: it stays while it answers, and remove drops it from
        // every role once it is gone.
        announced.remove(1);
        servers.updateBackendServers();
        // The server still answers, so this removal leaves both servers in QUERY, as the next
        // assertion shows.
        servers.remove(restarted);
        assertEquals(List.of(first.target(), second.target()), TestBackend.targets(servers, ServerRole.QUERY));
        second.server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        // A list already handed out stays as it was while a removal changes the servers.
        Iterator<ServerDto> listed = servers.getServers(ServerRole.QUERY).iterator();
        listed.next();
        servers.remove(restarted);
        // It still yields the removed server, so the removal did not change the list that was
        // already handed out.
        assertEquals(restarted, listed.next());
        assertEquals(List.of(first.target()), TestBackend.targets(servers, ServerRole.QUERY));
        assertEquals(List.of(), TestBackend.targets(servers, ServerRole.SYSTEM));
    }
}

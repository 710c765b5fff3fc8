package io.arenadata.adcc.agent.grpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.arenadata.adcc.agent.dto.ServerDto;
import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.agent.grpc.TestBackend;
import io.arenadata.adcc.common.model.role.ServerRole;
import io.grpc.ManagedChannel;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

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
        List<String> announced = new CopyOnWriteArrayList<>(List.of(first.target() + "|QUERY",
                second.target() + "|QUERY,SYSTEM", down.target() + "|QUERY"));
        down.server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);

        GrpcServersService servers = TestBackend.serversService(folder, announced);
        assertEquals(List.of(first.target(), second.target()), TestBackend.targets(servers, ServerRole.QUERY));
        assertEquals(List.of(second.target()), TestBackend.targets(servers, ServerRole.SYSTEM));

        ServerDto replaced = servers.getServers(ServerRole.SYSTEM).get(0);
        announced.set(1, second.target() + "|QUERY,SYSTEM|restarted");
        servers.updateBackendServers();
        ServerDto restarted = servers.getServers(ServerRole.SYSTEM).get(0);
        assertEquals("restarted", restarted.getInstanceId());
        assertEquals(restarted.getInstanceId(), servers.getServers(ServerRole.QUERY).get(1).getInstanceId());
        assertTrue(((ManagedChannel) replaced.getStub().getChannel()).isShutdown());

        // The registry no longer names it: it stays while it answers, and remove drops it from
        // every role once it is gone.
        announced.remove(1);
        servers.updateBackendServers();
        servers.remove(restarted);
        assertEquals(List.of(first.target(), second.target()), TestBackend.targets(servers, ServerRole.QUERY));
        second.server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        servers.remove(restarted);
        assertEquals(List.of(first.target()), TestBackend.targets(servers, ServerRole.QUERY));
        assertEquals(List.of(), TestBackend.targets(servers, ServerRole.SYSTEM));
    }
}

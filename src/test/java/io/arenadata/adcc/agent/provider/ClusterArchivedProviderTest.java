/*
 * Checks that ClusterArchivedProvider.update asks a QUERY server whether the cluster is archived
 * and stores the answer that get returns. A server that fails the call is removed from the QUERY
 * role. Flipping the live backend's flag and updating again shows that each update asks again
 * rather than keeping the first answer.
 */
package io.arenadata.adcc.agent.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.agent.grpc.TestBackend;
import io.arenadata.adcc.common.model.role.ServerRole;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterArchivedProviderTest {

    @TempDir
    Path folder;

    @Test
    void updateTakesTheAnswerOfAQueryServerAndRemovesOneThatFails() throws Exception {
        TestBackend gone = new TestBackend();
        TestBackend live = new TestBackend();
        GrpcServersService servers = TestBackend.serversService(folder, gone.target() + "|QUERY", live.target() + "|QUERY");
        // Shut down only after the first update, so it is announced and listed but fails when
        // update calls it.
        gone.server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        live.archived = true;
        ClusterArchivedProvider provider = new ClusterArchivedProvider(servers, 1);

        provider.update();

        assertTrue(provider.get());
        assertEquals(List.of(live.target()), TestBackend.targets(servers, ServerRole.QUERY));

        live.archived = false;
        provider.update();
        assertFalse(provider.get());
    }
}

/*
 * Checks how GrpcClient spreads queued query creations and status updates over two recording
 * backends announced by a registry. It also checks what happens when one backend dies. Creates and
 * updates for the same query id must reach the same server. Once the first server stops, the batch
 * routed to it must reach the second, the dead server must leave the QUERY role, and every message
 * must be counted as sent with none failed. Calls on each backend are read from its queue in
 * arrival order, so take must be called once per expected batch.
 */
package io.arenadata.adcc.agent.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ADBCC.agent.Query;
import ADBCC.agent.QueryId;

import io.arenadata.adcc.common.model.role.ServerRole;
import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.service.impl.StringCounterServiceImpl;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrpcClientTest {

    @TempDir
    Path folder;

    @Test
    void sendBatchesByQueryIdAndRetriesTheBatchOfAFailedServer() throws Exception {
        TestBackend first = new TestBackend();
        TestBackend second = new TestBackend();
        GrpcServersService servers = TestBackend.serversService(folder,
                first.target() + "|QUERY", second.target() + "|QUERY,SYSTEM");
        // Counted under the message name "Query"; the test waits on out and expects failed to stay
        // at 0 even after a server dies.
        CounterService<String> out = new StringCounterServiceImpl();
        CounterService<String> failed = new StringCounterServiceImpl();
        GrpcClient client = new GrpcClient(1, servers, out, failed, Executors.newSingleThreadExecutor());

        // Twenty distinct ssids, so both servers should get a share and the totals add up to
        // exactly 20 labels.
        IntStream.range(0, 20).forEach(ssid -> queue(client, ssid));
        client.send();

        Map<String, Set<String>> firstCalls = take(first, 2);
        Map<String, Set<String>> secondCalls = take(second, 2);
        assertFalse(firstCalls.get("createQueries").isEmpty());
        // Equal label sets show that each update went to the server that got its query's creation.
        assertEquals(firstCalls.get("createQueries"), firstCalls.get("updateQueries"));
        assertEquals(secondCalls.get("createQueries"), secondCalls.get("updateQueries"));
        assertEquals(20, firstCalls.get("createQueries").size() + secondCalls.get("createQueries").size());

        // Only ids that the client routes to the first server: its failed batch goes to the second.
        first.server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        // Mirrors the routing: label "tmid-ssid-ccnt", hash with the sign bit cleared, modulo the
        // two servers, index 0 being the first. A hash of -3 becomes 2147483645, which is odd, so
        // it goes to index 1.
        List<Integer> routedToFirst = IntStream.range(20, 60)
                .filter(ssid -> (("1-" + ssid + "-1").hashCode() & 0x7fffffff) % 2 == 0).boxed().toList();
        routedToFirst.forEach(ssid -> queue(client, ssid));
        client.send();

        // Two batches, create and update, arrive at the second server with every id that was meant
        // for the first.
        Map<String, Set<String>> retried = take(second, 2);
        assertEquals(routedToFirst.size(), retried.get("createQueries").size());
        assertEquals(retried.get("createQueries"), retried.get("updateQueries"));
        // The failed send removed the first server from the QUERY role, leaving only the second.
        assertEquals(List.of(second.target()), TestBackend.targets(servers, ServerRole.QUERY));
        // Sent counts are updated asynchronously, so this polls every 100 ms for up to 5 seconds
        // until the total reaches 20 plus the retried ids.
        for (int i = 0; i < 50 && out.get("Query") < 20 + routedToFirst.size(); i++) {
            Thread.sleep(100);
        }
        assertEquals(20 + routedToFirst.size(), out.get("Query"));
        assertEquals(0, failed.get("Query"));

        client.addMetricCounters(3, 7);
        // The second server is the only one left, so the metric call lands there, recorded as
        // transactions/queries.
        assertEquals("addMetricCounters:3/7", second.calls.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Queues a creation and a DONE status for the id with tmid 1 and ccnt 1, which give the label
     * "1-ssid-1" used for routing.
     */
    private static void queue(GrpcClient client, int ssid) {
        QueryId id = QueryId.newBuilder().setTmid(1).setSsid(ssid).setCcnt(1).build();
        client.createQuery(Query.newBuilder().setQueryId(id).build());
        client.updateQuery(Query.QueryStatus.newBuilder().setQueryId(id).setStatus(Query.QueryStatus.Status.DONE).build());
    }

    /**
     * Waits up to 5 seconds for each of the given number of calls, fails if one is missing, and
     * merges the comma-separated labels of each "method:items" line into one set per method.
     */
    private static Map<String, Set<String>> take(TestBackend backend, int calls) throws InterruptedException {
        Map<String, Set<String>> labels = new HashMap<>();
        for (int i = 0; i < calls; i++) {
            String call = backend.calls.poll(5, TimeUnit.SECONDS);
            assertNotNull(call);
            String[] parts = call.split(":");
            labels.computeIfAbsent(parts[0], k -> new HashSet<>()).addAll(List.of(parts[1].split(",")));
        }
        return labels;
    }
}

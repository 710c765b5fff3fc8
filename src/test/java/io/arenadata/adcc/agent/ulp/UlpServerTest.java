/*
 * Feeds raw message parts to UlpConsumer through process(bytes, key, part count, part number,
 * type, total length) and records each resulting client call as "method argument". Settings come
 * from a temporary properties file loaded before the consumer is built. Parts sharing a key are
 * joined in any order and dispatched only when all have arrived. The type number picks the parse
 * and the client method: 1 Query, 2 QueryStatus, 4 NodeStatus, 6 NodeStatusMetric. Messages are
 * dropped for filtered statuses, oversize messages or bad headers.
 */
package io.arenadata.adcc.agent.ulp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.QueryId;

import com.google.protobuf.Message;

import io.arenadata.adcc.agent.enums.ThreadNames;
import io.arenadata.adcc.agent.grpc.AdccClient;
import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.properties.UlpWorkerProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.ulp.jni.UlpConsumer;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UlpServerTest {

    private static final QueryId ID = QueryId.newBuilder().setTmid(1).setSsid(2).setCcnt(3).build();

    @TempDir
    Path folder;

    /**
     * Filled by the proxy client on each call; the tests expect it to hold the calls in order once
     * process returns.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    void reassemblesPartsInAnyOrderAndDispatchesByType() throws Exception {
        UlpServer server = server("maxMessageKbSize=1024\n");
        Query query = Query.newBuilder().setQueryId(ID).setText("x".repeat(100)).build();
        byte[] data = query.toByteArray();

        // The last of three parts arrives first; only part 1 carries the type (1) and the full
        // length, while the others pass 0 for both.
        server.process(Arrays.copyOfRange(data, 80, data.length), "a", 3, 3, 0, 0);
        server.process(Arrays.copyOfRange(data, 0, 40), "a", 3, 1, 1, data.length);
        // With part 2 missing, nothing has been dispatched.
        assertEquals(List.of(), calls);
        server.process(Arrays.copyOfRange(data, 40, 80), "a", 3, 2, 0, 0);
        Plan.Node.NodeStatusMetric metric = Plan.Node.NodeStatusMetric.newBuilder().setQueryId(ID).setTuplesCount(5).build();
        send(server, metric, 6);

        // The status metric is sent as a NodeMetric that keeps the id, stamp and tuple count.
        assertEquals(List.of("createQuery " + query, "createNodeMetric " + Plan.Node.NodeMetric.newBuilder()
                .setQueryId(ID).setStamp(metric.getStamp()).setTuplesCount(5).build()), calls);
    }

    @Test
    void filtersSkippedStatusesLocalOrInitialNodesLargeMessagesAndBadHeaders() throws Exception {
        // 1 KB allows 1024 bytes, so the 1024-character text plus its id and field overhead goes
        // over the limit.
        UlpServer server = server("maxMessageKbSize=1\n");
        send(server, Query.QueryStatus.newBuilder().setQueryId(ID).setStatus(Query.QueryStatus.Status.PLANNING).build(), 2);
        send(server, Plan.Node.NodeStatus.newBuilder().setQueryId(ID).setLocallyPlanned(true)
                .setStatus(Plan.Node.NodeStatus.Status.EXECUTING).build(), 4);
        send(server, Plan.Node.NodeStatus.newBuilder().setQueryId(ID).build(), 4);
        send(server, Query.newBuilder().setQueryId(ID).setText("x".repeat(1024)).build(), 1);
        // A header claiming 0 parts, then one with part number 0; both are dropped.
        server.process(Query.getDefaultInstance().toByteArray(), "bad", 0, 1, 1, 0);
        server.process(Query.getDefaultInstance().toByteArray(), "bad", 1, 0, 1, 0);
        assertEquals(List.of(), calls);

        Query.QueryStatus done = Query.QueryStatus.newBuilder().setQueryId(ID).setStatus(Query.QueryStatus.Status.DONE).build();
        send(server, done, 2);
        assertEquals(List.of("updateQuery " + done), calls);
    }

    @Test
    void copyFactorSendsCopiesWithDistinctCcnt() throws Exception {
        // A copy factor of 2 gives the original plus two copies, 3 calls in all, and the distinct
        // count shows the copies differ.
        UlpServer server = server("maxMessageKbSize=1024\ncopy_factor=2\n");
        send(server, Query.newBuilder().setQueryId(ID).build(), 1);

        assertEquals(3, calls.size());
        assertEquals(3, calls.stream().distinct().count());
        assertEquals("createQuery " + Query.newBuilder().setQueryId(ID).build(), calls.get(0));
    }

    /**
     * Sends the whole message as part 1 of 1, with its own text as the key.
     */
    private void send(UlpServer server, Message message, int type) {
        byte[] data = message.toByteArray();
        server.process(data, message.toString(), 1, 1, type, data.length);
    }

    private UlpServer server(String settings) throws Exception {
        PropertyService.init("-Dconfig=" + Files.writeString(folder.resolve("agent.properties"), settings));
        AdccClient client = (AdccClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdccClient.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return null;
                });
        // Built with a proxy client, so calls are recorded instead of sent to any backend.
        return new UlpConsumer(null, new ClusterArchivedProvider(null, 1), new UlpWorkerProperties(),
                Executors.newSingleThreadExecutor(), ThreadNames.ULP_SERVER, new SendService(client));
    }
}

/*
 * Drives the caching AdccClient wrappers against a recording proxy and checks which calls get
 * through. Each test writes a properties file into a temp folder, builds its caches through
 * HazelcastConfiguration, then feeds query, plan, metric and transaction messages and compares the
 * calls list that the proxy fills. Checks after timed work go through await, which waits for an
 * exact call count, and caches are closed after each test so their fixed names can be taken again.
 */
package io.arenadata.adcc.agent.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.agent.GpRole;
import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.QueryId;
import ADBCC.agent.TimeStamp;
import ADBCC.agent.TransactionStatus;
import ADBCC.agent.Vxid;

import io.arenadata.adcc.agent.factory.SchedulerFactory;
import io.arenadata.adcc.agent.grpc.AdccClient;
import io.arenadata.adcc.agent.grpc.DispatchCacheableAdccClient;
import io.arenadata.adcc.agent.grpc.DispatchCacheableQpsLimitAdccClient;
import io.arenadata.adcc.agent.grpc.ExecutorCacheableAdccClient;
import io.arenadata.adcc.agent.grpc.QuerySnapshot;
import io.arenadata.adcc.agent.grpc.TransactionSnapshot;
import io.arenadata.adcc.agent.scheduler.UpdateEnableCacheScheduler;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DispatchCacheableAdccClientTest {

    @TempDir
    Path folder;

    /**
     * Filled from the clients' background threads and read by the test thread, hence a
     * copy-on-write list; each entry is a method name, a space and a label.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * The message caches take fixed cache names, once a process as in the agent; this lets the
     * next test build them again.
     */
    @AfterEach
    void closeCaches() {
        CacheManager.closeAll();
    }

    @Test
    void replaysLongQueriesAndTransactionsAndDropsShortOnes() throws Exception {
        DispatchCacheableAdccClient client = new DispatchCacheableAdccClient(delegate(),
                hazelcast(5799, "localhost:5799", GpRole.DISPATCH).createDispatchMessageCache(),
                new Cache2kBuilder<String, QuerySnapshot>() {}.build(),
                new Cache2kBuilder<String, TransactionSnapshot>() {}.build(),
                new SchedulerFactory());
        // Epoch seconds, like the sec field of the stamps; the fixed stamps 1000 to 1010 lie far
        // in the past, while now-based stamps are current.
        long now = System.currentTimeMillis() / 1000;
        try {
            // Sessions 1 and 3 last 1 s, sessions 2 and 4 last 10 s; the assertions below expect
            // only the 10-second ones to reach the delegate.
            query(client, 1, 1000, 1001);
            query(client, 2, 1000, 1010);
            transaction(client, 3, 1000, 1001);
            transaction(client, 4, 1000, 1010);
            // Started 10 s before now and not ended; its create is expected to be forwarded with
            // no end yet.
            client.createQuery(Query.newBuilder().setQueryId(id(5)).setStamp(stamp(now - 10)).build());
            // The older query of session 6 ends late, after the newer one began: the newer one is
            // judged by its own end.
            QueryId newer = id(6).toBuilder().setCcnt(2).build();
            client.createQuery(Query.newBuilder().setQueryId(id(6)).setStamp(stamp(1000)).build());
            client.createQuery(Query.newBuilder().setQueryId(newer).setStamp(stamp(1001)).build());
            client.updateQuery(done(6, 1001));
            client.updateQuery(done(6, 1010).toBuilder().setQueryId(newer).build());

            // 9 = 2 calls of session 6's newer query + 4 of 1-2-1 + 2 of transaction 1-4-4 + 1
            // create of 1-5-1; nothing of sessions 1 and 3 or the older query of 6 is expected.
            await(9);
            // Only the newer query, 1001 to 1010, is sent; the older one, 1000 to 1001, is
            // dropped.
            assertEquals(List.of("createQuery 1-6-2", "updateQuery 1-6-2"),
                    calls.stream().filter(call -> call.contains("-6-")).collect(Collectors.toList()));
            // The replay sends the query and its end first, then its plan and metric.
            assertEquals(List.of("createQuery 1-2-1", "updateQuery 1-2-1", "createPlan 1-2-1", "createNodeMetric 1-2-1"),
                    calls.stream().filter(call -> call.endsWith("1-2-1")).collect(Collectors.toList()));
            // The ticks after its replay still report 1-4-4 active: its snapshot was applied once
            // and sends nothing again.
            assertEquals(List.of("createOrUpdateTxn 1-4-4 ACTIVE", "createOrUpdateTxn 1-4-4 COMMITTED"),
                    calls.stream().filter(call -> call.contains("Txn")).collect(Collectors.toList()));
            assertEquals(List.of("createQuery 1-5-1"), calls.stream().filter(call -> call.contains("-5-")).collect(Collectors.toList()));

            // Once a query has been forwarded its later messages pass straight through, so the end
            // is already the last call with no await.
            client.updateQuery(done(5, now));
            assertEquals("updateQuery 1-5-1", calls.get(calls.size() - 1));
        } finally {
            // stop runs even when an assertion fails.
            client.stop();
        }
    }

    @Test
    void qpsLimitHoldsBackNewQueriesWhileOverTheLimitAndReplaysThemAfter() throws Exception {
        // Overrides only the factory method the QPS client uses, so the filter cannot change
        // between the assertions.
        SchedulerFactory byHand = new SchedulerFactory() {
            @Override
            public UpdateEnableCacheScheduler getUpdateEnableCacheScheduler(DispatchCacheableQpsLimitAdccClient client) {
                // The test calls updateEnabled itself in place of the scheduler's ticks.
                return new UpdateEnableCacheScheduler(client) {
                    @Override
                    public void schedule() {
                    }
                };
            }
        };
        // The last argument, 2, is the limit of creates that the comments below count against.
        DispatchCacheableQpsLimitAdccClient client = new DispatchCacheableQpsLimitAdccClient(delegate(),
                hazelcast(5798, "localhost:5798", GpRole.DISPATCH).createQpsLimitDispatchMessageCache(),
                new Cache2kBuilder<String, QuerySnapshot>() {}.build(),
                new Cache2kBuilder<String, TransactionSnapshot>() {}.build(),
                byHand, 2);
        long now = System.currentTimeMillis() / 1000;
        try {
            // Nothing counted: the filter goes off.
            client.updateEnabled();
            // With the filter off both calls of 1-1-1 are forwarded at once.
            running(client, 1, now);
            assertEquals(List.of("createQuery 1-1-1", "updateQuery 1-1-1"), calls);

            // Creates made while the filter is off are forwarded too; with 1-1-1 they make the
            // three creates counted by the next updateEnabled.
            client.createQuery(Query.newBuilder().setQueryId(id(2)).setStamp(stamp(now)).build());
            client.createQuery(Query.newBuilder().setQueryId(id(3)).setStamp(stamp(now)).build());
            // Three creates, over the limit of two: the filter goes on.
            client.updateEnabled();
            // With the filter on, 1-4-1 is held back: neither its create nor its start appears.
            running(client, 4, now);
            assertEquals(List.of("createQuery 1-1-1", "updateQuery 1-1-1", "createQuery 1-2-1", "createQuery 1-3-1"), calls);

            // One create: off again, and what was held back is replayed.
            client.updateEnabled();
            // subList(4, ...) skips the four earlier calls; only the held-back query's create and
            // start follow.
            assertEquals(List.of("createQuery 1-4-1", "updateQuery 1-4-1"), calls.subList(4, calls.size()));
        } finally {
            client.stop();
        }
    }

    @Test
    void executorSendsThePlanAndMetricOfAQueryOnceTheDispatcherMarksItActive() throws Exception {
        // The dispatcher listens on 5797; the executor on 5796 and later a second dispatcher on
        // 5795 list 5797 as their member.
        DispatchMessageCache dispatcher = hazelcast(5797, "localhost:5797", GpRole.DISPATCH).createDispatchMessageCache();
        ExecutorMessageCache executorCache = hazelcast(5796, "localhost:5797", GpRole.EXECUTE).createExecutorMessageCache();
        ExecutorCacheableAdccClient executor = new ExecutorCacheableAdccClient(delegate(), executorCache,
                new Cache2kBuilder<String, QuerySnapshot>() {}.build());
        DispatchMessageCache second = null;
        try {
            for (int ssid = 1; ssid <= 2; ssid++) {
                // Plans and metrics of sessions 1 and 2 go to the executor before the dispatcher
                // knows either query, and none is forwarded yet.
                executor.createPlan(Plan.newBuilder().setQueryId(id(ssid)).build());
                executor.createNodeMetric(Plan.Node.NodeMetric.newBuilder().setQueryId(id(ssid)).build());
            }
            assertEquals(List.of(), calls);

            // Both start at 1000; session 1 ends at 1010 and session 2 at 1001, so only session 1
            // runs 10 s.
            dispatcher.createTemp(id(1), 1000);
            dispatcher.updateTemp(done(1, 1010));
            dispatcher.createTemp(id(2), 1000);
            dispatcher.updateTemp(done(2, 1001));
            // Only the plan and metric of 1-1-1 are expected; those of the 1-second query are
            // never sent.
            await(2);
            assertEquals(List.of("createPlan 1-1-1", "createNodeMetric 1-1-1"), calls);

            // A second dispatcher joining keeps what the first one marked active (its local
            // caches take the same fixed names, hence the close).
            CacheManager.closeAll();
            second = hazelcast(5795, "localhost:5797", GpRole.DISPATCH).createDispatchMessageCache();
            assertTrue(executorCache.isQueryActive("1-1-1"));
        } finally {
            // Every cache is stopped, the second one only if its creation got that far.
            executor.stop();
            dispatcher.stop();
            if (second != null) {
                second.stop();
            }
        }
    }

    /**
     * Writes agent.properties with this cache's port and members and the queryIdCache settings,
     * and points PropertyService at it right before the HazelcastConfiguration is built.
     */
    private HazelcastConfiguration hazelcast(int port, String members, GpRole role) throws Exception {
        PropertyService.init("-Dconfig=" + Files.writeString(folder.resolve("agent.properties"),
                "hazelcast.port=" + port + "\nhazelcast.members=" + members + "\nqueryIdCache.moveToActiveTimeoutSeconds=2\n"
                        + "queryIdCache.scheduleMs=200\n"));
        return new HazelcastConfiguration(new PropertiesHazelcastAddressProvider(), "test", role.name());
    }

    /**
     * A dynamic proxy implements AdccClient by recording each call as method name plus the label
     * of its first argument, and returns null.
     */
    private AdccClient delegate() {
        return (AdccClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdccClient.class},
                (proxy, method, args) -> {
                    // addMetricCounters is left out, so it does not add to the call counts the
                    // assertions check.
                    if (!method.getName().equals("addMetricCounters")) {
                        calls.add(method.getName() + " " + label(args[0]));
                    }
                    return null;
                });
    }

    /**
     * Polls every 100 ms for up to 100 rounds, about 10 s, until count calls have arrived, then
     * waits 500 ms more so any extra call would show up and fail the exact count check.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && calls.size() < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(count, calls.size(), calls.toString());
    }

    /**
     * Sends a whole query in order: create stamped at start, plan, node metric, then DONE stamped
     * at end.
     */
    private static void query(DispatchCacheableAdccClient client, int ssid, long start, long end) {
        client.createQuery(Query.newBuilder().setQueryId(id(ssid)).setStamp(stamp(start)).build());
        client.createPlan(Plan.newBuilder().setQueryId(id(ssid)).build());
        client.createNodeMetric(Plan.Node.NodeMetric.newBuilder().setQueryId(id(ssid)).build());
        client.updateQuery(done(ssid, end));
    }

    /**
     * A query that started and has a START status but no end.
     */
    private static void running(DispatchCacheableAdccClient client, int ssid, long start) {
        client.createQuery(Query.newBuilder().setQueryId(id(ssid)).setStamp(stamp(start)).build());
        client.updateQuery(Query.QueryStatus.newBuilder().setQueryId(id(ssid)).setStatus(Query.QueryStatus.Status.START)
                .setStamp(stamp(start)).build());
    }

    private static Query.QueryStatus done(int ssid, long end) {
        return Query.QueryStatus.newBuilder().setQueryId(id(ssid)).setStatus(Query.QueryStatus.Status.DONE)
                .setStamp(stamp(end)).build();
    }

    /**
     * The first status is left at its default, which the assertions show as ACTIVE, then
     * COMMITTED; lxid equals ssid, so the label reads 1-ssid-ssid, e.g. 1-4-4.
     */
    private static void transaction(DispatchCacheableAdccClient client, int ssid, long start, long end) {
        TransactionStatus active = TransactionStatus.newBuilder().setTmid(1).setSsid(ssid)
                .setVxid(Vxid.newBuilder().setLxid(ssid)).setStamp(stamp(start)).build();
        client.createOrUpdateTxn(active);
        client.createOrUpdateTxn(active.toBuilder().setStatus(TransactionStatus.Status.COMMITTED).setStamp(stamp(end)).build());
    }

    /**
     * Every test query has tmid 1 and ccnt 1, so its label reads 1-ssid-1.
     */
    private static QueryId id(int ssid) {
        return QueryId.newBuilder().setTmid(1).setSsid(ssid).setCcnt(1).build();
    }

    private static TimeStamp stamp(long sec) {
        return TimeStamp.newBuilder().setSec(sec).build();
    }

    /**
     * Transactions get tmid-ssid-lxid plus their status; any other message must carry a query_id
     * field, read through its descriptor so one helper covers Query, QueryStatus, Plan and
     * NodeMetric.
     */
    private static String label(Object message) {
        if (message instanceof TransactionStatus status) {
            return status.getTmid() + "-" + status.getSsid() + "-" + status.getVxid().getLxid() + " " + status.getStatus();
        }
        QueryId id = (QueryId) ((com.google.protobuf.Message) message).getField(
                ((com.google.protobuf.Message) message).getDescriptorForType().findFieldByName("query_id"));
        return id.getTmid() + "-" + id.getSsid() + "-" + id.getCcnt();
    }
}

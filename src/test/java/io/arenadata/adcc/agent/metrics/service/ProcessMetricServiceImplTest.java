/*
 * Starts real processes that pose as database sessions and checks that ProcessMetricServiceImpl
 * groups them by session id. Each is a sleep whose title, set with exec -a, gives session, segment
 * 3 and command 7. Memory and CPU values are read through SystemInfoExtended. The same service is
 * then run through the process metric executor, with a proxy client capturing the snapshot so its
 * timestamp can be checked. The test needs bash and /proc, and the processes are killed after each
 * test.
 */
package io.arenadata.adcc.agent.metrics.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.agent.ProcessMetricSnapshot;
import ADBCC.agent.TimeStamp;

import io.arenadata.adcc.agent.factory.ExecutorFactory;
import io.arenadata.adcc.agent.grpc.AdccClient;
import io.arenadata.adcc.agent.metrics.model.AdccMetrics;
import io.arenadata.adcc.agent.metrics.model.GpMetrics;
import io.arenadata.adcc.agent.metrics.model.ProcessMetrics;
import io.arenadata.adcc.agent.metrics.oshi.SystemInfoExtended;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcessMetricServiceImplTest {
    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void destroyProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void groupsSessionProcesses() throws Exception {
        // Two processes share session 987654 and one has 987655, so grouping should give two
        // entries.
        start(987654);
        start(987654);
        start(987655);
        ProcessMetricServiceImpl service = new ProcessMetricServiceImpl(
                new SystemInfoExtended(new ConfCpuClockTimeProviderImpl()), new GpMetricsProcessorImpl());

        // Filtering on these ids ignores any other session-like processes on the host; toMap would
        // throw on a duplicate id, so a result means one entry per session.
        Map<Integer, AdccMetrics> found = service.getMetrics().stream()
                .filter(m -> m.getGpMetrics().getSessionId() >= 987654 && m.getGpMetrics().getSessionId() <= 987655)
                .collect(Collectors.toMap(m -> m.getGpMetrics().getSessionId(), m -> m));

        assertEquals(2, found.size());
        assertEquals(new GpMetrics(987654, 3, 7), found.get(987654).getGpMetrics());
        ProcessMetrics pair = found.get(987654).getProcessMetrics();
        // The pair's RSS must exceed the single process's RSS, which holds only if the two members
        // are added together.
        assertTrue(pair.getRss() > found.get(987655).getProcessMetrics().getRss());
        assertTrue(pair.getUss() > 0 && pair.getPss() > 0 && pair.getVirtualSize() > 0);
        // Up times in ms: both processes started seconds ago at most.
        assertTrue(pair.getCpuTime() > 0 && pair.getCpuTime() < 120_000);

        // The executor sends them stamped with the seconds and microseconds of now.
        PropertyService.init();
        List<ProcessMetricSnapshot> sent = new ArrayList<>();
        // A dynamic proxy records the first argument of every call as a snapshot and returns null.
        AdccClient client = (AdccClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdccClient.class},
                (proxy, method, args) -> {
                    sent.add((ProcessMetricSnapshot) args[0]);
                    return null;
                });
        // Microseconds since the epoch, taken before and after execute to bound the stamp.
        long before = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
        new ExecutorFactory().getProcessMetricExecutor("local", client, new ClusterArchivedProvider(null, 1), service)
                .execute();
        long after = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
        TimeStamp stamp = sent.get(0).getStamp();
        // Seconds and microseconds are combined the same way, e.g. sec 5 and usec 250 give
        // 5000250.
        long stamped = stamp.getSec() * 1_000_000 + stamp.getUsec();
        assertTrue(before <= stamped && stamped <= after, stamp.toString());
    }

    private void start(int sessionId) throws Exception {
        // exec -a replaces bash with sleep under the given argv[0], so /proc shows the
        // session-like title, and sleep 60 keeps the process alive through the test.
        Process process = new ProcessBuilder("bash", "-c",
                "exec -a \"postgres: 5432, user db con" + sessionId + " seg3 cmd7 idle\" sleep 60").start();
        processes.add(process);
        Path cmdline = Path.of("/proc/" + process.pid() + "/cmdline");
        // Until exec happens, cmdline still shows bash, so this polls every 10 ms for up to 5
        // seconds for the new title.
        for (int i = 0; i < 500 && !Files.readString(cmdline).startsWith("postgres:"); i++) {
            Thread.sleep(10);
        }
    }
}

package io.arenadata.adcc.agent.metrics.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.arenadata.adcc.agent.metrics.model.AdccMetrics;
import io.arenadata.adcc.agent.metrics.model.GpMetrics;
import io.arenadata.adcc.agent.metrics.model.ProcessMetrics;
import io.arenadata.adcc.agent.metrics.oshi.SystemInfoExtended;

import java.nio.file.Files;
import java.nio.file.Path;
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
        start(987654);
        start(987654);
        start(987655);
        ProcessMetricServiceImpl service = new ProcessMetricServiceImpl(
                new SystemInfoExtended(new ConfCpuClockTimeProviderImpl()), new GpMetricsProcessorImpl());

        Map<Integer, AdccMetrics> found = service.getMetrics().stream()
                .filter(m -> m.getGpMetrics().getSessionId() >= 987654 && m.getGpMetrics().getSessionId() <= 987655)
                .collect(Collectors.toMap(m -> m.getGpMetrics().getSessionId(), m -> m));

        assertEquals(2, found.size());
        assertEquals(new GpMetrics(987654, 3, 7), found.get(987654).getGpMetrics());
        ProcessMetrics pair = found.get(987654).getProcessMetrics();
        assertTrue(pair.getRss() > found.get(987655).getProcessMetrics().getRss());
        assertTrue(pair.getUss() > 0 && pair.getPss() > 0 && pair.getVirtualSize() > 0);
        // Up times in ms: both processes started seconds ago at most.
        assertTrue(pair.getCpuTime() > 0 && pair.getCpuTime() < 120_000);
    }

    private void start(int sessionId) throws Exception {
        Process process = new ProcessBuilder("bash", "-c",
                "exec -a \"postgres: 5432, user db con" + sessionId + " seg3 cmd7 idle\" sleep 60").start();
        processes.add(process);
        Path cmdline = Path.of("/proc/" + process.pid() + "/cmdline");
        for (int i = 0; i < 500 && !Files.readString(cmdline).startsWith("postgres:"); i++) {
            Thread.sleep(10);
        }
    }
}

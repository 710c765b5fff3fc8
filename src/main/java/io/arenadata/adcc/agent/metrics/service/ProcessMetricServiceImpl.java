/*
 * Collects per-query resource usage for database server processes found through OSHI. Both public
 * methods start from the same list: processes whose command line contains postgres, con and cmd in
 * that order, refreshed, with INVALID ones dropped. Each command line is parsed by the
 * GpMetricsProcessor. getGpMetrics returns the distinct parsed ids. getMetrics groups processes by
 * those ids, skips the ungrouped key and sums each group's memory, I/O and time figures into one
 * AdccMetrics, with RAM given as a percentage of total memory.
 */
package io.arenadata.adcc.agent.metrics.service;

import io.arenadata.adcc.agent.metrics.GpMetricsProcessor;
import io.arenadata.adcc.agent.metrics.ProcessMetricService;
import io.arenadata.adcc.agent.metrics.model.AdccMetrics;
import io.arenadata.adcc.agent.metrics.model.GpMetrics;
import io.arenadata.adcc.agent.metrics.model.ProcessMetrics;
import io.arenadata.adcc.agent.metrics.oshi.OSProcessExtended;
import io.arenadata.adcc.agent.metrics.oshi.SystemInfoExtended;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.software.os.OSProcess;

public class ProcessMetricServiceImpl implements ProcessMetricService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessMetricServiceImpl.class);

    /**
     * Used with String.matches, so the whole command line must fit and the three words must appear
     * in this order, as in "postgres: con5 seg0 cmd2 ...".
     */
    private static final String PROCESSES_FILTER_REG_EX = ".*postgres.*con.*cmd.*";
    private final GpMetricsProcessor gpMetricsProcessor;
    private final SystemInfoExtended systemInfo;

    public ProcessMetricServiceImpl(SystemInfoExtended systemInfo, GpMetricsProcessor gpMetricsProcessor) {
        this.gpMetricsProcessor = gpMetricsProcessor;
        this.systemInfo = systemInfo;
    }

    @Override
    public Set<GpMetrics> getGpMetrics() {
        final List<OSProcess> processes = getOsProcesses();
        logger.debug("Was found {} processes", processes.size());
        // Results go into a set, so equal GpMetrics values coming from several processes appear
        // once.
        return processes.stream()
                .map(p -> gpMetricsProcessor.process(p.getCommandLine()))
                .collect(Collectors.toSet());
    }

    private List<OSProcess> getOsProcesses() {
        // Each process returned by the command-line filter is refreshed with updateAttributes
        // before its state is checked, and those reporting INVALID are removed.
        return systemInfo.getOperatingSystem()
                .getProcesses(p -> p.getCommandLine().matches(PROCESSES_FILTER_REG_EX), null, 0).stream()
                .peek(OSProcess::updateAttributes)
                .filter(p -> p.getState() != OSProcess.State.INVALID)
                .collect(Collectors.toList());
    }

    @Override
    public List<AdccMetrics> getMetrics() {
        final List<OSProcess> processes = getOsProcesses();
        logger.debug("Was found {} processes", processes.size());
        // groupingBy keys each process by its parsed GpMetrics; the following filter drops the key
        // with session id -1, which both unmatched and unparsable command lines produce.
        return processes.stream()
                .collect(Collectors.groupingBy(p -> gpMetricsProcessor.process(p.getCommandLine())))
                .entrySet().stream()
                .filter(v -> v.getKey().getSessionId() != -1)
                .map(this::createAdccMetrics)
                .collect(Collectors.toList());
    }

    private AdccMetrics createAdccMetrics(Map.Entry<GpMetrics, List<OSProcess>> v) {
        // Processes with zero uptime are left out of the sum. Each remaining process must be an
        // OSProcessExtended, or the cast throws ClassCastException. If a group has no process
        // left, an all-zero ProcessMetrics is used.
        final ProcessMetrics processMetrics = v.getValue().stream()
                .filter(p -> p.getUpTime() != 0)
                .map(OSProcessExtended.class::cast)
                .map(this::createProcessMetrics)
                .reduce(this::reduceProcessMetrics)
                .orElse(new ProcessMetrics(0, 0, 0, 0, 0, 0, 0, 0));
        // RAM is computed from the summed RSS after the reduce rather than summed per process.
        processMetrics.setRam(calcRam(processMetrics));
        return new AdccMetrics(processMetrics, v.getKey());
    }

    private ProcessMetrics createProcessMetrics(OSProcessExtended p) {
        // Kernel and user time are added into one value, passed as the seventh argument and summed
        // later as procTime.
        return new ProcessMetrics(p.getUniqueSetSize(), p.getResidentSetSize(), p.getProportionalSetSize(),
                p.getBytesRead(), p.getBytesWritten(), p.getUpTime(), p.getKernelTime() + p.getUserTime(),
                p.getVirtualSize());
    }

    private ProcessMetrics reduceProcessMetrics(ProcessMetrics p1, ProcessMetrics p2) {
        return new ProcessMetrics(
                p1.getUss() + p2.getUss(),
                p1.getRss() + p2.getRss(),
                p1.getPss() + p2.getPss(),
                p1.getBytesRead() + p2.getBytesRead(),
                p1.getBytesWritten() + p2.getBytesWritten(),
                p1.getCpuTime() + p2.getCpuTime(),
                p1.getProcTime() + p2.getProcTime(),
                p1.getVirtualSize() + p2.getVirtualSize());
    }

    private double calcRam(ProcessMetrics processMetrics) {
        // The result is the summed RSS as a percentage of total physical memory; 2 GiB of RSS on
        // 16 GiB total gives 12.5.
        return 100.0 * ((double) processMetrics.getRss() / systemInfo.getHardware().getMemory().getTotal());
    }

}

/*
 * Replaces the operating system of SystemInfo with a LinuxOperatingSystem whose process listing
 * builds an OSProcessExtended for each /proc PID, all sharing one tick rate read in the
 * constructor.
 */
package io.arenadata.adcc.agent.metrics.oshi;

import io.arenadata.adcc.agent.metrics.ConfCpuClockTimeProvider;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oshi.SystemInfo;
import oshi.driver.linux.proc.ProcessStat;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.software.os.linux.LinuxOperatingSystem;
import oshi.util.ParseUtil;

/**
 * A SystemInfo for Linux hosts whose operating system lists every process as an
 * {@link OSProcessExtended}. The clock tick rate is read once, at construction.
 */
public class SystemInfoExtended extends SystemInfo {
    private final OperatingSystem operatingSystem;

    public SystemInfoExtended(ConfCpuClockTimeProvider clockTimeProvider) {
        // Read before the operating system exists, so every process it makes uses the same rate.
        int clockTicks = clockTimeProvider.get(getCurrentPlatform());
        this.operatingSystem = new LinuxOperatingSystem() {
            /**
             * Backs getProcesses. Processes that have gone while being read are left out.
             */
            @Override
            public List<OSProcess> queryAllProcesses() {
                return Arrays.stream(ProcessStat.getPidFiles())
                        .map(f -> new OSProcessExtended(ParseUtil.parseIntOrDefault(f.getName(), 0), this, clockTicks))
                        .filter(p -> p.getState() != OSProcess.State.INVALID)
                        .collect(Collectors.toList());
            }
        };
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }
}

/*
 * Extends OSHI's Linux process so that kernel, user and up times are computed here, in
 * milliseconds, from the tick counts in /proc/PID/stat and the supplied tick rate. It also adds
 * unique and proportional set sizes from smaps_rollup. Every attribute refresh, from the
 * constructor or from updateAttributes, recomputes these after the super class has done its own
 * read.
 */
package io.arenadata.adcc.agent.metrics.oshi;

import java.util.Map;

import oshi.driver.linux.proc.ProcessStat;
import oshi.driver.linux.proc.ProcessStat.PidStat;
import oshi.driver.linux.proc.UpTime;
import oshi.software.os.linux.LinuxOSProcess;
import oshi.software.os.linux.LinuxOperatingSystem;
import oshi.util.FileUtil;
import oshi.util.ParseUtil;
import oshi.util.tuples.Triplet;

/**
 * A Linux process whose times are converted from clock ticks with the given rate, and which also
 * gives its unique and proportional set sizes from /proc/PID/smaps_rollup.
 */
public class OSProcessExtended extends LinuxOSProcess {
    private final int clockTicks;
    /**
     * Times in milliseconds; up time is the age of the process.
     */
    private long kernelTime;
    private long userTime;
    private long upTime;
    /**
     * Bytes: the private pages of the process, and its share of pages counted in proportion to how
     * many processes map them.
     */
    private long uniqueSetSize;
    private long proportionalSetSize;

    /**
     * @param clockTicks clock ticks per second, as from getconf CLK_TCK
     */
    public OSProcessExtended(int pid, LinuxOperatingSystem os, int clockTicks) {
        super(pid, os);
        this.clockTicks = clockTicks;
        if (getState() != State.INVALID) {
            updateExtendedAttributes();
        }
    }

    /**
     * The super constructor calls this while clockTicks is still 0; the constructor then reads the
     * extended attributes itself.
     */
    @Override
    public boolean updateAttributes() {
        boolean valid = super.updateAttributes();
        // clockTicks > 0 is false during the super constructor, which keeps the division by
        // clockTicks from running then.
        if (valid && clockTicks > 0) {
            updateExtendedAttributes();
        }
        return valid;
    }

    /**
     * If the process has gone since the super class read it, the times stay 0, and a zero up time
     * marks the process as unread.
     */
    private void updateExtendedAttributes() {
        Triplet<String, Character, Map<PidStat, Long>> stat = ProcessStat.getPidStats(getProcessID());
        if (stat == null) {
            kernelTime = 0;
            userTime = 0;
            upTime = 0;
        } else {
            Map<PidStat, Long> values = stat.getC();
            // At 100 ticks per second, 250 ticks give 250 * 1000 / 100 = 2500 ms; multiplying
            // first keeps the fraction that dividing first would lose.
            kernelTime = values.get(PidStat.STIME) * 1000 / clockTicks;
            userTime = values.get(PidStat.UTIME) * 1000 / clockTicks;
            // STARTTIME counts ticks since boot, so it converts to a millisecond time since boot
            // that can be taken from the uptime below.
            long startTime = values.get(PidStat.STARTTIME) * 1000 / clockTicks;
            // At least 1 ms, as a process read in its first tick would otherwise count as unread.
            upTime = Math.max(1, (long) (UpTime.getSystemUptimeSeconds() * 1000) - startTime);
        }
        // Values there are in kB; an unreadable file gives an empty map and so zeros.
        Map<String, String> smaps = FileUtil.getKeyValueMapFromFile("/proc/" + getProcessID() + "/smaps_rollup", ":");
        // The unique set size adds the clean, dirty and huge page private totals; a line of 4 kB
        // parses to 4096 bytes.
        uniqueSetSize = toBytes(smaps, "Private_Clean") + toBytes(smaps, "Private_Dirty")
                + toBytes(smaps, "Private_Hugetlb");
        proportionalSetSize = toBytes(smaps, "Pss");
    }

    private static long toBytes(Map<String, String> smaps, String key) {
        // An absent key reads as 0.
        return ParseUtil.parseDecimalMemorySizeToBinary(smaps.getOrDefault(key, "0"));
    }

    @Override
    public long getKernelTime() {
        return kernelTime;
    }

    @Override
    public long getUserTime() {
        return userTime;
    }

    @Override
    public long getUpTime() {
        return upTime;
    }

    public long getUniqueSetSize() {
        return uniqueSetSize;
    }

    public long getProportionalSetSize() {
        return proportionalSetSize;
    }
}

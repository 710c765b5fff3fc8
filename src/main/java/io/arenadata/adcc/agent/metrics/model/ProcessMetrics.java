/*
 * Holds per-process resource counters: three memory sizes, bytes read and written, CPU and process
 * times, and virtual size. Every counter is fixed at construction except ram, the only mutable
 * field, which setRam changes.
 */
package io.arenadata.adcc.agent.metrics.model;

/**
 * Process metrics model
 *
 * @see AdccMetrics
 */
public class ProcessMetrics {
    private final long cpuTime;
    private final long procTime;
    // Stays zero (default value) unless set
    private double ram = 0D;
    private final long uss;
    private final long rss;
    private final long pss;
    private final long bytesRead;
    private final long bytesWritten;
    private final long virtualSize;

    /**
     * Parameter order differs from field order: the three memory sizes come first, and cpuTime and
     * procTime follow the byte counts. Callers passing positional long values must match this
     * order exactly, because a swap still compiles.
     */
    public ProcessMetrics(long uss,
                          long rss,
                          long pss,
                          long bytesRead,
                          long bytesWritten,
                          long cpuTime,
                          long procTime,
                          long virtualSize) {
        this.uss = uss;
        this.rss = rss;
        this.pss = pss;
        this.bytesRead = bytesRead;
        this.bytesWritten = bytesWritten;
        this.cpuTime = cpuTime;
        this.procTime = procTime;
        this.virtualSize = virtualSize;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public long getProcTime() {
        return procTime;
    }

    public double getRam() {
        return ram;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public long getRss() {
        return rss;
    }

    public long getUss() {
        return uss;
    }

    public long getPss() {
        return pss;
    }

    public void setRam(double ram) {
        this.ram = ram;
    }

    public long getVirtualSize() {
        return virtualSize;
    }

    @Override
    public String toString() {
        return "ProcessMetrics{" +
                ", cpuTime=" + cpuTime +
                ", procTime=" + procTime +
                ", ram=" + ram +
                ", uss=" + uss +
                ", rss=" + rss +
                ", pss=" + pss +
                ", bytesRead=" + bytesRead +
                ", bytesWritten=" + bytesWritten +
                ", virtualSize=" + virtualSize +
                '}';
    }
}

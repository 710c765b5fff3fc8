/*
 * Supplies the tick rate that SystemInfoExtended reads once at construction.
 */
package io.arenadata.adcc.agent.metrics;

import oshi.PlatformEnum;

/**
 * Gives the kernel clock tick rate, in ticks per second.
 */
public interface ConfCpuClockTimeProvider {
    int get(PlatformEnum platform);
}

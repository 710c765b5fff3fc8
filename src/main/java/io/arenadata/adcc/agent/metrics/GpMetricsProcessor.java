/*
 * Turns one process command line into the ids it carries, as GpMetrics.
 */
package io.arenadata.adcc.agent.metrics;

import io.arenadata.adcc.agent.metrics.model.GpMetrics;

/**
 * Parses session, segment and command ids from a process command line.
 */
public interface GpMetricsProcessor {
    GpMetrics process(String cmd);
}

/*
 * Reports the metrics of this host's database session processes in two forms: a set of GpMetrics
 * and a list of AdccMetrics.
 */
package io.arenadata.adcc.agent.metrics;

import io.arenadata.adcc.agent.metrics.model.AdccMetrics;
import io.arenadata.adcc.agent.metrics.model.GpMetrics;

import java.util.List;
import java.util.Set;

/**
 * Metrics of the database's session processes on this host.
 */
public interface ProcessMetricService {
    Set<GpMetrics> getGpMetrics();

    List<AdccMetrics> getMetrics();
}

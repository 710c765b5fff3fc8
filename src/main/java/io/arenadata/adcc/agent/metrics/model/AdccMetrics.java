/*
 * Pairs the process-level and the GP-level metrics of one entry behind final references;
 * ProcessMetricExecutor reads both parts when it turns an entry into a ProcessMetric. Neither part
 * is checked for null here.
 */
package io.arenadata.adcc.agent.metrics.model;

/**
 * GP Segment Instance Metrics Wrapper for
 * {@link GpMetrics} and {@link ProcessMetrics}
 */
public class AdccMetrics {
    private final ProcessMetrics processMetrics;
    private final GpMetrics gpMetrics;

    public AdccMetrics(ProcessMetrics processMetrics, GpMetrics gpMetrics) {
        this.processMetrics = processMetrics;
        this.gpMetrics = gpMetrics;
    }

    public ProcessMetrics getProcessMetrics() {
        return processMetrics;
    }

    public GpMetrics getGpMetrics() {
        return gpMetrics;
    }

    @Override
    public String toString() {
        return "AdccMetrics{" +
                "processMetrics=" + processMetrics +
                ", gpMetrics=" + gpMetrics +
                '}';
    }
}

/*
 * Runs ProcessMetricExecutor.execute through AbstractScheduler, multiplying the delay by 1000, so
 * 5 becomes 5000.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.metrics.executor.ProcessMetricExecutor;

public class ProcessMetricScheduler extends AbstractScheduler {

    public ProcessMetricScheduler(ProcessMetricExecutor processMetricExecutor, int delay) {
        super(processMetricExecutor::execute, delay * 1000, "ProcessMetricScheduler");
    }
}

/*
 * Keeps the queryIntervalInSeconds value as interval and the hostName value. Both are read once,
 * when an instance is created.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class ProcessMetricExecutorProperties {
    private final int interval = Integer.parseInt(PropertyService.getProperty("queryIntervalInSeconds"));
    private final String hostName = PropertyService.getProperty("hostName");

    public int getInterval() {
        return interval;
    }

    public String getHostName() {
        return hostName;
    }
}

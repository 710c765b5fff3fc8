/*
 * Holds the cluster name, several scheduling delays and a default rate limit, all read from
 * PropertyService when the constructor runs, together with the UlpWorkerProperties passed in. None
 * of these values changes afterwards.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class AdccAgentProperties {
    private final String clusterName;
    private final int executeSendMetricsDelay;
    private final int updateActiveQueriesDelay;
    private final int updateClusterArchivedDelay;
    private final UlpWorkerProperties ulpWorkerProperties;
    private final int updateRateLimitDelay;
    private final int defaultRateLimit;

    public AdccAgentProperties(UlpWorkerProperties ulpWorkerProperties) {
        this.ulpWorkerProperties = ulpWorkerProperties;
        // clusterName is the only setting kept as a string and is read without a default.
        clusterName = PropertyService.getProperty("clusterName");
        // Only three settings have defaults in code: 1000 here, and 10000 each for
        // updateRateLimitDelay and defaultRateLimit. The two other delays have none. Any value
        // that is not a number throws NumberFormatException from this constructor.
        executeSendMetricsDelay = Integer.parseInt(PropertyService.getProperty("executeSendMetricsDelay", "1000"));
        updateActiveQueriesDelay = Integer.parseInt(PropertyService.getProperty("updateActiveQueriesDelay"));
        updateClusterArchivedDelay = Integer.parseInt(PropertyService.getProperty("updateClusterArchivedDelay"));
        updateRateLimitDelay = Integer.parseInt(PropertyService.getProperty("updateRateLimitDelay", "10000"));
        defaultRateLimit = Integer.parseInt(PropertyService.getProperty("defaultRateLimit", "10000"));
    }

    public String getClusterName() {
        return clusterName;
    }

    public int getUpdateActiveQueriesDelay() {
        return updateActiveQueriesDelay;
    }

    public int getUpdateClusterArchivedDelay() {
        return updateClusterArchivedDelay;
    }

    public int getUpdateRateLimitDelay() {
        return updateRateLimitDelay;
    }

    public UlpWorkerProperties getUlpWorkerProperties() {
        return ulpWorkerProperties;
    }

    public int getDefaultRateLimit() {
        return defaultRateLimit;
    }

    public int getExecuteSendMetricsDelay() {
        return executeSendMetricsDelay;
    }
}

/*
 * Reads the maximum message size in kilobytes and the filtered-query cache expiry and capacity
 * once per instance, each parsed with Integer.parseInt, so a value that is not a number fails
 * construction. AdccAgentProperties takes one of these in its constructor and returns it
 * unchanged.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class UlpWorkerProperties {
    private final int maxMessageKbSize = Integer.parseInt(PropertyService.getProperty("maxMessageKbSize"));
    private final int filteredQueryCacheExpireTime = Integer.parseInt(PropertyService.getProperty("filteredQueryCacheExpireTime"));
    private final int filteredQueryCacheCapacity = Integer.parseInt(PropertyService.getProperty("filteredQueryCacheCapacity"));

    public UlpWorkerProperties() {
    }

    public int getMaxMessageKbSize() {
        return maxMessageKbSize;
    }

    public int getFilteredQueryCacheExpireTime() {
        return filteredQueryCacheExpireTime;
    }

    public int getFilteredQueryCacheCapacity() {
        return filteredQueryCacheCapacity;
    }
}

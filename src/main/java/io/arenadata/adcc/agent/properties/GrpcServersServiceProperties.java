/*
 * Reads the service registry URLs, the server update delay, and the gRPC timeout and retry count
 * once, when an instance is created.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.Arrays;
import java.util.Collection;

public class GrpcServersServiceProperties {
    /**
     * The value is split on commas without trimming, so "a, b" gives "a" and " b". The list from
     * Arrays.asList has a fixed size, so add or remove on it throws UnsupportedOperationException.
     */
    private final Collection<String> serviceRegistryUrls =
            Arrays.asList(PropertyService.getProperty("serviceRegistryUrls").split(","));
    private final int updateServersDelay = Integer.parseInt(PropertyService.getProperty("updateServersDelay"));
    private final int grpcTimeout = Integer.parseInt(PropertyService.getProperty("grpcTimeout"));
    private final int grpcRetryCount = Integer.parseInt(PropertyService.getProperty("grpcRetryCount"));

    public GrpcServersServiceProperties() {
    }

    public Collection<String> getServiceRegistryUrls() {
        return serviceRegistryUrls;
    }

    public int getUpdateServersDelay() {
        return updateServersDelay;
    }

    public int getGrpcTimeout() {
        return grpcTimeout;
    }

    public int getGrpcRetryCount() {
        return grpcRetryCount;
    }
}

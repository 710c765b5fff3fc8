/*
 * Runs updateEnabled on the client through AbstractScheduler with a fixed period of 1000 that
 * cannot be configured.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.grpc.DispatchCacheableQpsLimitAdccClient;

public class UpdateEnableCacheScheduler extends AbstractScheduler {

    public UpdateEnableCacheScheduler(DispatchCacheableQpsLimitAdccClient cacheableAdccClient) {
        super(cacheableAdccClient::updateEnabled, 1_000L, "UpdateEnableCacheScheduler");
    }
}

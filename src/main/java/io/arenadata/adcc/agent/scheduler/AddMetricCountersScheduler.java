/*
 * Runs addMetricCounters on the client through AbstractScheduler, with the interval read from
 * property transaction-count.interval and 60000 as the default.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.grpc.DispatchCacheableAdccClient;
import io.arenadata.adcc.agent.utils.PropertyService;

public class AddMetricCountersScheduler extends AbstractScheduler {

    public AddMetricCountersScheduler(DispatchCacheableAdccClient cacheableAdccClient) {
        super(cacheableAdccClient::addMetricCounters,
                PropertyService.getProperty("transaction-count.interval", 60_000),
                "updateTransactionCountScheduler"
        );
    }
}

/*
 * Refreshes the archived flag by running ClusterArchivedProvider.update through AbstractScheduler
 * every delayMs.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;

public class UpdateClusterArchivedScheduler extends AbstractScheduler {

    public UpdateClusterArchivedScheduler(ClusterArchivedProvider provider, int delayMs) {
        super(provider::update, delayMs, "UpdateClusterArchivedScheduler");
    }
}

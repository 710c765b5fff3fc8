/*
 * Builds the three message cache kinds, each on a new embedded Hazelcast member and its own
 * single-thread scheduler. createInstance sets the cluster name, slf4j logging and no usage
 * reporting, and tags the member with its role. The member joins others only through the fixed
 * TCP/IP list of the address provider, since multicast and auto detection are off. The two
 * dispatch caches also get the move-to-active timeout from PropertyService; the executor cache
 * takes none.
 */
package io.arenadata.adcc.agent.cache;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.arenadata.adcc.agent.factory.CacheFactory;
import io.arenadata.adcc.agent.utils.AdccThreadFactory;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Builds the message caches of olapMode, each on an embedded Hazelcast member that joins the
 * members of the address provider over TCP/IP under the cluster name, with the GP role as a
 * member attribute.
 */
public class HazelcastConfiguration {

    /**
     * Key of the member attribute that holds the role; package visible, so other classes here can
     * use the same key.
     */
    static final String ROLE_ATTRIBUTE = "role";

    private final PropertiesHazelcastAddressProvider addressProvider;
    private final String clusterName;
    private final String role;

    public HazelcastConfiguration(PropertiesHazelcastAddressProvider addressProvider, String clusterName, String role) {
        this.addressProvider = addressProvider;
        this.clusterName = clusterName;
        this.role = role;
    }

    /**
     * Every create call starts another member and another scheduler, so the caches share neither.
     */
    public DispatchMessageCache createDispatchMessageCache() {
        return new DispatchMessageCache(createInstance(), createScheduledExecutorService(), new CacheFactory(),
                getMoveToActiveTimeoutSeconds());
    }

    public QpsLimitDispatchMessageCache createQpsLimitDispatchMessageCache() {
        return new QpsLimitDispatchMessageCache(createInstance(), createScheduledExecutorService(), new CacheFactory(),
                getMoveToActiveTimeoutSeconds());
    }

    public ExecutorMessageCache createExecutorMessageCache() {
        return new ExecutorMessageCache(createInstance(), createScheduledExecutorService());
    }

    /**
     * Each call builds a new Config and blocks in newHazelcastInstance until the member has
     * started.
     */
    private HazelcastInstance createInstance() {
        Config config = new Config();
        config.setClusterName(clusterName);
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        // The agent stops the member itself, after the cache that reads it.
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.getMemberAttributeConfig().setAttribute(ROLE_ATTRIBUTE, role);
        config.getNetworkConfig().setPort(addressProvider.getPort());
        JoinConfig join = config.getNetworkConfig().getJoin();
        // With multicast and auto detection off, the TCP/IP list is the only way members find each
        // other, so every peer must appear in hazelcast.members.
        join.getMulticastConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).setMembers(addressProvider.getAddresses());
        return Hazelcast.newHazelcastInstance(config);
    }

    private static ScheduledExecutorService createScheduledExecutorService() {
        return Executors.newSingleThreadScheduledExecutor(new AdccThreadFactory("message-cache"));
    }

    /**
     * Read on each create call; 5 is the default handed to PropertyService.
     */
    private static int getMoveToActiveTimeoutSeconds() {
        return PropertyService.getProperty("queryIdCache.moveToActiveTimeoutSeconds", 5);
    }
}

/*
 * Turns agent properties into the two Eureka objects that EurekaAgentRegisterImpl needs, in order:
 * first the ApplicationInfoManager, then a DiscoveryClient built on it. Both methods read
 * PropertyService again on every call, so a retry after a failure sees the current settings.
 */
package io.arenadata.adcc.agent.factory;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.appinfo.providers.EurekaConfigBasedInstanceInfoProvider;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.EurekaClient;

import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.List;

/**
 * Builds the Eureka instance and client from the agent properties instead of eureka-client
 * property files. Properties are read on each call.
 */
public class EurekaAgentFactory {

    /**
     * The instance id is host:app:port. With secure set, the port is offered as the secure port
     * only.
     */
    public ApplicationInfoManager createApplicationInfoManager(int port, boolean secure) {
        // Read once per call; the anonymous config below returns these captured values rather than
        // reading eureka-client properties.
        String appName = PropertyService.getProperty("eureka.appName");
        String hostName = PropertyService.getProperty("hostName");
        EurekaInstanceConfig config = new MyDataCenterInstanceConfig() {
            @Override
            public String getInstanceId() {
                // For host db1, app agent and port 8080, the id is db1:agent:8080.
                return hostName + ":" + appName + ":" + port;
            }

            @Override
            public String getAppname() {
                return appName;
            }

            @Override
            public String getHostName(boolean refresh) {
                return hostName;
            }

            @Override
            public int getNonSecurePort() {
                return port;
            }

            // Both ports report the same number, and secure decides which one of the two is
            // enabled.
            @Override
            public boolean isNonSecurePortEnabled() {
                return !secure;
            }

            @Override
            public int getSecurePort() {
                return port;
            }

            @Override
            public boolean getSecurePortEnabled() {
                return secure;
            }
        };
        // The instance info is built from config once, here, and handed to the manager.
        return new ApplicationInfoManager(config, new EurekaConfigBasedInstanceInfoProvider(config).get());
    }

    /**
     * The client registers but fetches no registry. Changed metadata is re-registered every
     * eureka.update.counter.interval seconds, the period it is updated at.
     */
    public EurekaClient createClient(ApplicationInfoManager applicationInfoManager) {
        // eureka.serviceUrl is taken as a single URL, with no splitting, and the same list is
        // returned for every zone.
        List<String> serviceUrls = List.of(PropertyService.getProperty("eureka.serviceUrl"));
        // Parsed before the client is built, so a value that is not an integer fails this call
        // with NumberFormatException.
        int replicationInterval = Integer.parseInt(PropertyService.getProperty("eureka.update.counter.interval"));
        return new DiscoveryClient(applicationInfoManager, new DefaultEurekaClientConfig() {
            @Override
            public List<String> getEurekaServerServiceUrls(String myZone) {
                return serviceUrls;
            }

            @Override
            public boolean shouldRegisterWithEureka() {
                return true;
            }

            @Override
            public boolean shouldFetchRegistry() {
                return false;
            }

            @Override
            public int getInstanceInfoReplicationIntervalSeconds() {
                return replicationInterval;
            }
        });
    }
}

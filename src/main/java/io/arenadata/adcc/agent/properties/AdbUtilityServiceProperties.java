/*
 * Reads utility.service.enabled and utility.service.port once, when an instance is created, and
 * keeps them unchanged.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class AdbUtilityServiceProperties {
    private final boolean enabled = Boolean.parseBoolean(PropertyService.getProperty("utility.service.enabled"));
    /**
     * A port value that is not a number makes construction fail with NumberFormatException.
     */
    private final int port = Integer.parseInt(PropertyService.getProperty("utility.service.port"));

    public boolean isEnabled() {
        return enabled;
    }

    public int getPort() {
        return port;
    }
}

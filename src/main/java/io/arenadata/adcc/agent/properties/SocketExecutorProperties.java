/*
 * Reads the dumpData flag once and pairs it with a new DumpProperties.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class SocketExecutorProperties {
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; every other value, null
     * included, gives false.
     */
    private final boolean dumpEnabled = Boolean.parseBoolean(PropertyService.getProperty("dumpData"));
    private final DumpProperties dumpProperties = new DumpProperties();

    public DumpProperties getDumpProperties() {
        return dumpProperties;
    }

    public boolean isDumpEnabled() {
        return dumpEnabled;
    }
}

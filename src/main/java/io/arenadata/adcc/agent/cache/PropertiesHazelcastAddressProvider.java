/*
 * Reads the member port and the member list from PropertyService again on each call.
 */
package io.arenadata.adcc.agent.cache;

import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.Arrays;
import java.util.List;

/**
 * This member's port (hazelcast.port) and the addresses of all members (hazelcast.members, comma
 * separated host:port) from the agent's settings.
 */
public class PropertiesHazelcastAddressProvider {

    public int getPort() {
        return Integer.parseInt(PropertyService.getProperty("hazelcast.port"));
    }

    public List<String> getAddresses() {
        // Trims the value, then splits on commas with any spaces around them, so " a:5701 , b:5701
        // " gives [a:5701, b:5701]; an empty value gives one empty entry.
        return Arrays.asList(PropertyService.getProperty("hazelcast.members").trim().split("\\s*,\\s*"));
    }
}

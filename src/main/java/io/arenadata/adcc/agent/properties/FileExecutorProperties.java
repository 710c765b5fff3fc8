/*
 * Reads the loadPeriod number and the fileName string once per instance; SourceExecutorProperties
 * builds one of these for itself.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class FileExecutorProperties {
    private final int loadPeriod = Integer.parseInt(PropertyService.getProperty("loadPeriod"));
    private final String fileName = PropertyService.getProperty("fileName");

    public int getLoadPeriod() {
        return loadPeriod;
    }

    public String getFileName() {
        return fileName;
    }

}

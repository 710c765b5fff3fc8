/*
 * Gathers the source setting, ulpPort, and the file and socket executor settings. Creating one
 * also creates a FileExecutorProperties and a SocketExecutorProperties, which read their own keys.
 * A bad value in any of them therefore fails this constructor.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;

public class SourceExecutorProperties {
    private final String source = PropertyService.getProperty("source");
    private final int ulpPort = Integer.parseInt(PropertyService.getProperty("ulpPort"));
    /**
     * Fields initialize in declaration order, so source and ulpPort are read before the nested
     * objects are built.
     */
    private final FileExecutorProperties fileExecutorProperties = new FileExecutorProperties();
    private final SocketExecutorProperties socketExecutorProperties = new SocketExecutorProperties();

    public String getSource() {
        return source;
    }

    public int getUlpPort() {
        return ulpPort;
    }

    public FileExecutorProperties getFileExecutorProperties() {
        return fileExecutorProperties;
    }

    public SocketExecutorProperties getSocketExecutorProperties() {
        return socketExecutorProperties;
    }
}

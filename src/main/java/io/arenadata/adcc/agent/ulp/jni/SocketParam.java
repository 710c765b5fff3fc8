/*
 * Holds the folder and file name of a socket and joins them into the path that UdsService creates
 * and binds.
 */
package io.arenadata.adcc.agent.ulp.jni;

import java.nio.file.Path;

/**
 * The folder and file name of a Unix-domain socket.
 */
public class SocketParam {
    private final String folder;
    private final String name;

    public SocketParam(String folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    public Path getPath() {
        return Path.of(folder, name);
    }
}

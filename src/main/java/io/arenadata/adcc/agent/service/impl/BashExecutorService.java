/*
 * Starts bash -c with the command, so shell syntax applies, and returns what the command printed.
 */
package io.arenadata.adcc.agent.service.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Runs a command line with bash.
 */
public class BashExecutorService {

    /**
     * @return the command's standard output
     * @throws IOException with the command's error output when it exits non-zero
     */
    public String run(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", "-c", command).start();
        // Error output is drained on another thread while this one reads standard output, so that
        // neither pipe fills and stalls the command.
        CompletableFuture<byte[]> error = CompletableFuture.supplyAsync(() -> readAll(process));
        // Blocks until the command closes its output; waitFor then gets the exit code.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        // On exit 0, the error output is discarded.
        if (exitCode != 0) {
            throw new IOException(String.format("'%s' exited with %d: %s", command, exitCode,
                    new String(error.join(), StandardCharsets.UTF_8).trim()));
        }
        return output;
    }

    private static byte[] readAll(Process process) {
        try {
            return process.getErrorStream().readAllBytes();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}

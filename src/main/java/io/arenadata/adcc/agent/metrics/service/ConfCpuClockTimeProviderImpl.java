/*
 * Reports the kernel clock tick rate by running `getconf CLK_TCK` as a child process and parsing
 * its first output line as an int. Windows is rejected before any process is started. Any other
 * failure is logged and rethrown as IllegalStateException, so callers get either a value or an
 * unchecked exception.
 */
package io.arenadata.adcc.agent.metrics.service;

import io.arenadata.adcc.agent.metrics.ConfCpuClockTimeProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.PlatformEnum;

public class ConfCpuClockTimeProviderImpl implements ConfCpuClockTimeProvider {
    private static final Logger logger = LoggerFactory.getLogger(ConfCpuClockTimeProviderImpl.class);

    @Override
    public int get(PlatformEnum platform) {
        if (platform == PlatformEnum.WINDOWS) {
            throw new UnsupportedOperationException("Operating system not supported: JNA Platform type " + platform);
        }
        try {
            return getConfCpuClockTime();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    private int getConfCpuClockTime() throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"getconf", "CLK_TCK"});
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // If the command prints nothing, readLine returns null and Integer.parseInt throws
            // NumberFormatException, which get wraps in IllegalStateException.
            return Integer.parseInt(output.readLine());
        }
    }
}

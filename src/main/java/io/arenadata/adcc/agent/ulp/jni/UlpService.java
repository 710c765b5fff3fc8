/*
 * Hides where the database's packets come from, so a receiving loop can poll the source and stop
 * it without knowing the transport.
 */
package io.arenadata.adcc.agent.ulp.jni;

/**
 * Where the packets of the database come from.
 */
public interface UlpService {
    /**
     * Waits a short time for the next packet. Its receive result is above 0 for a packet and
     * below 0 when none came within the wait.
     */
    AdbccPacket receive();

    void stop();
}

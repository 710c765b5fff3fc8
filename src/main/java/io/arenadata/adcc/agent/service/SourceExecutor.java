/*
 * Adds start to Stoppable; SocketExecutor starts one thread per packet server.
 */
package io.arenadata.adcc.agent.service;

/**
 * The source of the database's packets, started and stopped by AdccAgent.
 */
public interface SourceExecutor extends Stoppable {
    void start();
}

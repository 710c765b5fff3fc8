/*
 * The common stop contract of schedulers, servers and the Eureka register.
 */
package io.arenadata.adcc.agent.service;

/**
 * A started part of the agent that AgentBootstrap stops on shutdown. A second stop must be harmless.
 */
public interface Stoppable {
    void stop();
}

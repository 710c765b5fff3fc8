/*
 * Fixed names for the agent's long-running threads; ThreadFactory passes getName() to the Thread
 * constructor.
 */
package io.arenadata.adcc.agent.enums;

/**
 * Names of the long-running threads that factory.ThreadFactory makes.
 */
public enum ThreadNames {
    ULP_SERVER("ulp-server"),
    NODE_METRIC_SERVER("node-metric-server"),
    EUREKA_REGISTER("eureka-register");

    private final String name;

    ThreadNames(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

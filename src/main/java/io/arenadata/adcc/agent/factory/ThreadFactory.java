/*
 * A single shared instance that wraps a runnable in an unstarted Thread named from ThreadNames;
 * callers start the thread themselves.
 */
package io.arenadata.adcc.agent.factory;

import io.arenadata.adcc.agent.enums.ThreadNames;

/**
 * Makes the agent's named long-running threads.
 */
public class ThreadFactory {

    private static final ThreadFactory INSTANCE = new ThreadFactory();

    private ThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return INSTANCE;
    }

    public Thread newThread(ThreadNames name, Runnable runnable) {
        return new Thread(runnable, name.getName());
    }
}

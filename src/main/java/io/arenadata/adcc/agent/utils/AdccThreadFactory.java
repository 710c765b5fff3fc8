/*
 * Creates plain threads named after a pool prefix with a counter that starts at 1, so threads of
 * different pools tell apart in logs.
 */
package io.arenadata.adcc.agent.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes after the pool: name-1, name-2 and so on.
 */
public class AdccThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger number = new AtomicInteger();

    public AdccThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The atomic counter keeps names unique when several threads ask at once; each new thread
        // takes its daemon status from the creating thread.
        return new Thread(runnable, name + "-" + number.incrementAndGet());
    }
}

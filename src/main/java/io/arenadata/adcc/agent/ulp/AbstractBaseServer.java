/*
 * Holds the worker pool and packet counter that each packet server subclass shares; stop shuts the
 * workers down.
 */
package io.arenadata.adcc.agent.ulp;

import io.arenadata.adcc.agent.service.Stoppable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A packet server with its workers and a count of the packets it received.
 */
public abstract class AbstractBaseServer implements Stoppable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * A LongAdder, so that many threads can count at once without contention.
     */
    protected final LongAdder counter = new LongAdder();
    private final ExecutorService workers;

    protected AbstractBaseServer(ExecutorService workers) {
        this.workers = workers;
    }

    protected void inc() {
        counter.increment();
    }

    @Override
    public void stop() {
        // Queued work still runs, while new tasks are rejected.
        workers.shutdown();
    }
}

/*
 * Each subclass passes its task, delay and name. schedule starts the runs on the scheduler's own
 * single thread, and stop shuts that thread down.
 */
package io.arenadata.adcc.agent.scheduler;

import io.arenadata.adcc.agent.service.Stoppable;
import io.arenadata.adcc.agent.utils.AdccThreadFactory;
import io.arenadata.adcc.agent.utils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one task with a fixed delay on a single thread named after the scheduler. A run that
 * throws is logged, and later runs go on.
 */
public abstract class AbstractScheduler implements Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(AbstractScheduler.class);

    private final Runnable task;
    private final long delayMs;
    private final String name;
    private final ScheduledExecutorService executorService;

    protected AbstractScheduler(Runnable task, long delayMs, String name) {
        this.task = task;
        this.delayMs = delayMs;
        this.name = name;
        this.executorService = Executors.newSingleThreadScheduledExecutor(new AdccThreadFactory(name));
    }

    public void schedule() {
        // The first run starts at once, and each next one starts delayMs after the previous one
        // ends, so a 300 ms run with a 1000 ms delay repeats every 1300 ms.
        executorService.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.error("{}: {}", name, e.getMessage(), e);
            }
        }, 0, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        logger.info("{} stop", name);
        try {
            Utils.shutdownExecutorService(executorService);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            // Keeps the interrupt status for the caller after logging.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Publishes instance metadata on a schedule. schedule() submits a task to a single-thread executor
 * that calls InstanceMetadataService.update right away and then again delay seconds after each run
 * ends. stop() shuts that executor down. The executor exists from construction, and each call to
 * schedule() adds another repeating task.
 */
package io.arenadata.adcc.agent.scheduler;

import ADBCC.agent.GpRole;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adcc.agent.service.impl.InstanceMetadataService;
import io.arenadata.adcc.agent.utils.AdccThreadFactory;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceMetadataUpdateScheduler {

    private static final Logger logger = LoggerFactory.getLogger(InstanceMetadataUpdateScheduler.class);

    private static final String NAME = InstanceMetadataUpdateScheduler.class.getSimpleName();

    private final InstanceMetadataService instanceMetadataService;

    private final int delay;

    private final ScheduledExecutorService executorService;

    public InstanceMetadataUpdateScheduler(InstanceMetadataService instanceMetadataService, int delay) {
        this.instanceMetadataService = instanceMetadataService;
        // In seconds for the schedule, and also passed to update as its delay argument.
        this.delay = delay;

        executorService = Executors.newSingleThreadScheduledExecutor(new AdccThreadFactory(NAME));
    }

    public void schedule(ApplicationInfoManager applicationInfoManager) {
        // Fixed when scheduling: DISPATCH when utility.service.enabled is true (the default),
        // otherwise EXECUTE.
        GpRole role = PropertyService.getProperty("utility.service.enabled", true) ? GpRole.DISPATCH : GpRole.EXECUTE;
        // If update throws, scheduleWithFixedDelay suppresses every later run of this task.
        executorService.scheduleWithFixedDelay(
                () -> instanceMetadataService.update(applicationInfoManager, delay, role),
                0,
                delay,
                TimeUnit.SECONDS
        );
    }

    public void stop() {
        logger.info("{} stop", NAME);
        try {
            logger.debug("Rejected tasks: {}", Utils.shutdownExecutorService(executorService).size());
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Creates the Eureka client on a thread of its own and, once the client exists, marks the instance
 * UP and hands the info manager to the metadata scheduler. register and stop share the object's
 * monitor. register holds it through each attempt and gives it up only while waiting, so stop
 * takes effect between attempts or after registration. stop wakes a waiting register, stops the
 * scheduler and shuts the client down.
 */
package io.arenadata.adcc.agent.eureka;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import io.arenadata.adcc.agent.enums.ThreadNames;
import io.arenadata.adcc.agent.factory.EurekaAgentFactory;
import io.arenadata.adcc.agent.factory.ThreadFactory;
import io.arenadata.adcc.agent.properties.AdbUtilityServiceProperties;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.agent.scheduler.InstanceMetadataUpdateScheduler;
import io.arenadata.adcc.agent.service.Stoppable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the utility service port in Eureka as UP and keeps the load metadata updated. The
 * client keeps retrying an unreachable server by itself; only a failure to create it is retried
 * here, every initIntervalMs.
 */
public class EurekaAgentRegisterImpl implements Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(EurekaAgentRegisterImpl.class);

    private final ThreadFactory threadFactory;
    private final InstanceMetadataUpdateScheduler instanceMetadataUpdateScheduler;
    private final EurekaAgentFactory eurekaAgentFactory;
    private final long initIntervalMs;
    private final AdbUtilityServiceProperties adbUtilityServiceProperties;
    private final SslProperties sslProperties;

    /**
     * Guarded by this. The register thread waits on this between attempts, so stop wakes it.
     */
    private EurekaClient eurekaClient;
    /**
     * Set only by stop and never cleared, so a register that has not yet succeeded gives up at its
     * next check.
     */
    private boolean stopped;

    public EurekaAgentRegisterImpl(ThreadFactory threadFactory,
                                   InstanceMetadataUpdateScheduler instanceMetadataUpdateScheduler,
                                   EurekaAgentFactory eurekaAgentFactory,
                                   long initIntervalMs,
                                   AdbUtilityServiceProperties adbUtilityServiceProperties,
                                   SslProperties sslProperties) {
        this.threadFactory = threadFactory;
        this.instanceMetadataUpdateScheduler = instanceMetadataUpdateScheduler;
        this.eurekaAgentFactory = eurekaAgentFactory;
        this.initIntervalMs = initIntervalMs;
        this.adbUtilityServiceProperties = adbUtilityServiceProperties;
        this.sslProperties = sslProperties;
    }

    /**
     * Returns at once; registration goes on in the EUREKA_REGISTER thread.
     */
    public void start() {
        threadFactory.newThread(ThreadNames.EUREKA_REGISTER, this::register).start();
    }

    private synchronized void register() {
        ApplicationInfoManager applicationInfoManager = null;
        while (eurekaClient == null && !stopped) {
            try {
                // Both the manager and the client are built anew on each attempt, so a failure in
                // either one retries the whole pair.
                applicationInfoManager = eurekaAgentFactory.createApplicationInfoManager(
                        adbUtilityServiceProperties.getPort(), sslProperties.isEnabled());
                eurekaClient = eurekaAgentFactory.createClient(applicationInfoManager);
            } catch (RuntimeException e) {
                logger.error("Eureka client not created, next try in {} ms: {}", initIntervalMs, e.getMessage(), e);
                try {
                    // wait releases the monitor, which lets stop run; its notifyAll ends the wait
                    // early, and the loop then exits on stopped.
                    wait(initIntervalMs);
                } catch (InterruptedException ie) {
                    // Keeps the interrupt status for the thread's owner and leaves without
                    // registering.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Null here means stop came first, so nothing is marked UP or scheduled.
        if (eurekaClient != null) {
            applicationInfoManager.setInstanceStatus(InstanceInfo.InstanceStatus.UP);
            instanceMetadataUpdateScheduler.schedule(applicationInfoManager);
            logger.info("Registered in Eureka as {}", applicationInfoManager.getInfo().getId());
        }
    }

    /**
     * Shutting the client down unregisters the instance.
     */
    @Override
    public synchronized void stop() {
        logger.info("Eureka registration stop");
        // stopped is set and waiters are woken before anything is shut down, so a register that is
        // waiting to retry leaves without creating a client.
        stopped = true;
        notifyAll();
        instanceMetadataUpdateScheduler.stop();
        // Clearing the field makes a second stop skip the shutdown.
        if (eurekaClient != null) {
            eurekaClient.shutdown();
            eurekaClient = null;
        }
    }
}

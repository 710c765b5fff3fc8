/*
 * Entry point that starts the agent and takes it down on shutdown. main sets the time zone and
 * properties, installs the shutdown hook and SIGUSR2 handler, then blocks until a QUERY-role
 * server is known. Only after that does it start the Eureka registration and build the gRPC client
 * and AdccAgent. Each started component is added to STOP_LIST, and the hook, the signal handler
 * and the shared stopRequested flag all stop them through the single stop method.
 */
package io.arenadata.adcc.agent;

import io.arenadata.adcc.agent.eureka.EurekaAgentRegisterImpl;
import io.arenadata.adcc.agent.factory.EurekaAgentFactory;
import io.arenadata.adcc.agent.factory.ExecutorFactory;
import io.arenadata.adcc.agent.factory.GrpcStubFactory;
import io.arenadata.adcc.agent.factory.SchedulerFactory;
import io.arenadata.adcc.agent.factory.ThreadFactory;
import io.arenadata.adcc.agent.grpc.GrpcClient;
import io.arenadata.adcc.agent.grpc.GrpcServer;
import io.arenadata.adcc.agent.grpc.GrpcServersService;
import io.arenadata.adcc.agent.grpc.impl.GrpcServersServiceImpl;
import io.arenadata.adcc.agent.properties.AdbUtilityServiceProperties;
import io.arenadata.adcc.agent.properties.AdccAgentProperties;
import io.arenadata.adcc.agent.properties.GrpcServersServiceProperties;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.agent.properties.UlpWorkerProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.provider.CounterServiceProvider;
import io.arenadata.adcc.agent.provider.LoadRatioProvider;
import io.arenadata.adcc.agent.scheduler.GrpcServerServiceScheduler;
import io.arenadata.adcc.agent.scheduler.InstanceMetadataUpdateScheduler;
import io.arenadata.adcc.agent.service.Stoppable;
import io.arenadata.adcc.agent.service.impl.BashExecutorService;
import io.arenadata.adcc.agent.service.impl.InstanceMetadataService;
import io.arenadata.adcc.agent.utils.AdccThreadFactory;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.common.CommonConfiguration;
import io.arenadata.adcc.common.model.role.ServerRole;
import io.arenadata.adcc.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class AgentBootstrap {

    private static final Logger logger = LoggerFactory.getLogger(AgentBootstrap.class);
    /**
     * Synchronized because the main thread adds entries while the shutdown hook or signal thread
     * may be iterating. The synchronized wrapper's forEach holds the list lock for the whole pass.
     */
    private static final Collection<Stoppable> STOP_LIST = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so that the main thread's wait loop sees a stop requested by the hook or signal
     * thread.
     */
    private static volatile boolean stopRequested = false;

    public static void main(String... args) {
        TimeZone.setDefault(TimeZone.getTimeZone(CommonConfiguration.SYSTEM_CLOCK.getZone()));
        // Must run before anything below reads a property, because the factories and property
        // classes read their settings from PropertyService.
        PropertyService.init(args);
        // Installed before the blocking server wait, so a shutdown or SIGUSR2 during startup can
        // still break that wait.
        initShutdownHook();
        try {
            SchedulerFactory schedulerFactory = new SchedulerFactory();
            SslProperties sslProperties = new SslProperties();
            //Init and start grpcServerService and scheduler
            GrpcServersService grpcServersService = initGrpcServerService(schedulerFactory, sslProperties);

            // A stop during the wait ends main here, before the Eureka registration or the agent
            // is created.
            if (stopRequested) {
                return;
            }

            AdccAgentProperties adccAgentProperties = new AdccAgentProperties(new UlpWorkerProperties());
            AdbUtilityServiceProperties adbUtilityServiceProperties = new AdbUtilityServiceProperties();
            // parseInt or parseLong throw if these properties are not numeric; the generic catch
            // below logs the exception, and startup ends without the agent being built.
            EurekaAgentRegisterImpl eurekaAgentRegister =
                    getEurekaAgentRegister(Integer.parseInt(PropertyService.getProperty("eureka.update.counter.interval")),
                            Long.parseLong(PropertyService.getProperty("eureka.client.initInterval")),
                            adbUtilityServiceProperties,
                            sslProperties);
            // Added before start, so a stop that arrives while start is running still reaches this
            // component.
            STOP_LIST.add(eurekaAgentRegister);
            eurekaAgentRegister.start();

            // This cluster hash is shared by the gRPC client and the ClusterArchivedProvider, so
            // both identify the cluster the same way.
            int cluster = StringUtil.getHashcodeFromLowerCaseString(adccAgentProperties.getClusterName());
            GrpcClient grpcClient = new GrpcClient(
                    cluster,
                    grpcServersService,
                    CounterServiceProvider.getOut(),
                    CounterServiceProvider.getFailed(),
                    Executors.newFixedThreadPool(7, new AdccThreadFactory("grpc_client")));

            AdccAgent adccAgent =
                    new AdccAgent(
                            grpcClient,
                            adccAgentProperties,
                            new ExecutorFactory(),
                            schedulerFactory,
                            new ClusterArchivedProvider(grpcServersService, cluster),
                            new GrpcServer(adbUtilityServiceProperties,
                                    sslProperties, new BashExecutorService()),
                            PropertyService.getProperty("olapMode", true));
            STOP_LIST.add(adccAgent);
            adccAgent.run();
        } catch (InterruptedException e) {
            logger.error("main(): {}", e.getMessage(), e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("main(): {}", e.getMessage(), e);
        }
    }

    /**
     * initInterval is multiplied by 1000 before it is passed on, so a configured 30 becomes 30000.
     * The load-ratio provider combines the in, out and failed counters.
     */
    private static EurekaAgentRegisterImpl getEurekaAgentRegister(int interval, long initInterval,
                                                                  AdbUtilityServiceProperties adbUtilityServiceProperties,
                                                                  SslProperties sslProperties) {
        return new EurekaAgentRegisterImpl(ThreadFactory.getInstance(),
                new InstanceMetadataUpdateScheduler(
                        new InstanceMetadataService(new LoadRatioProvider(CounterServiceProvider.getIn(),
                                CounterServiceProvider.getOut(),
                                CounterServiceProvider.getFailed())),
                        interval
                ),
                new EurekaAgentFactory(),
                initInterval * 1000,
                adbUtilityServiceProperties,
                sslProperties);
    }

    /**
     * The JVM hook stops every component and then joins the main thread, so shutdown waits for
     * main to return. SIGUSR2 runs the same stop but does not start a JVM shutdown.
     */
    private static void initShutdownHook() {
        Thread mainThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                logger.info("ADCC_Agent: Shutdown");
                stop();
                // Without this join, the JVM could halt while main is still building or starting
                // components.
                mainThread.join();
            } catch (InterruptedException e) {
                logger.error("ShutdownHook InterruptedException: {}", e.getMessage());
                Thread.currentThread().interrupt();
            }
        }, "adcc-shutdown.hook-thread"));
        SignalHandler usr2SignalHandler = sig -> {
            logger.info("ADCC_Agent: Received the SIGUSR2 signal");
            stop();
        };
        Signal signalUSR2 = new Signal("USR2");
        Signal.handle(signalUSR2, usr2SignalHandler);
    }

    /**
     * Starts the periodic server-list refresh and then polls until at least one QUERY-role server
     * is known. A stop request ends the wait early, in which case the returned service may still
     * have no servers.
     */
    private static GrpcServersService initGrpcServerService(SchedulerFactory schedulerFactory,
                                                            SslProperties sslProperties) throws InterruptedException {
        GrpcServersServiceProperties properties = new GrpcServersServiceProperties();
        GrpcServersService adccServerService = new GrpcServersServiceImpl(new GrpcServersServiceProperties(), new GrpcStubFactory(sslProperties));
        GrpcServerServiceScheduler grpcServerServiceScheduler =
                schedulerFactory.getGrpcServerServiceScheduler(adccServerService, properties.getUpdateServersDelay());

        grpcServerServiceScheduler.schedule();

        // Registered only after schedule, so a stop that arrives during schedule does not reach
        // it.
        STOP_LIST.add(grpcServerServiceScheduler);

        while (adccServerService.getServers(ServerRole.QUERY).isEmpty()) {
            logger.info("No [ADCC Registry Service and/or ADCC Backend] servers available");
            // Sleeps for the same delay as the refresh schedule and checks the stop flag only
            // after waking, so a stop can take up to one full delay to end the wait.
            Thread.sleep(properties.getUpdateServersDelay());
            if (stopRequested) {
                break;
            }
        }
        return adccServerService;
    }

    /**
     * Sets the flag before stopping anything, so the wait loop and the check in main can both
     * exit. Components are then stopped in the order they were added. A SIGUSR2 followed by JVM
     * shutdown calls every stop twice.
     */
    private static void stop() {
        stopRequested = true;
        STOP_LIST.forEach(Stoppable::stop);
    }
}

/*
 * Wraps a gRPC Netty server that exposes GrpcAdbUtilityService, given the shared
 * BashExecutorService. start builds and starts the server only when the utility service is
 * enabled. When SSL is on, it adds a TLS context built from the keystore and truststore settings.
 * stop shuts the server down, and both methods hold the object's monitor, so they never
 * interleave.
 */
package io.arenadata.adcc.agent.grpc;

import io.arenadata.adcc.agent.properties.AdbUtilityServiceProperties;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.agent.service.Stoppable;
import io.arenadata.adcc.agent.service.impl.BashExecutorService;
import io.arenadata.adcc.common.util.SslUtils;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the utility service on utility.service.port when utility.service.enabled, over TLS when
 * ssl.enabled.
 */
public class GrpcServer implements Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(GrpcServer.class);

    private final AdbUtilityServiceProperties properties;
    private final SslProperties sslProperties;
    private final BashExecutorService bashExecutorService;
    private Server server;

    public GrpcServer(AdbUtilityServiceProperties properties, SslProperties sslProperties,
                      BashExecutorService bashExecutorService) {
        this.properties = properties;
        this.sslProperties = sslProperties;
        this.bashExecutorService = bashExecutorService;
    }

    public synchronized void start() {
        // When the service is disabled, server stays null and stop does nothing.
        if (!properties.isEnabled()) {
            logger.info("Utility service is disabled");
            return;
        }
        try {
            NettyServerBuilder builder = NettyServerBuilder.forPort(properties.getPort())
                    .addService(new GrpcAdbUtilityService(bashExecutorService));
            // The key manager proves the server's identity, the trust manager checks client
            // certificates as far as clientAuth requires, and protocols limits TLS to the
            // configured version.
            if (sslProperties.isEnabled()) {
                SslContextBuilder sslContext = SslContextBuilder.forServer(SslUtils.getKeyManagerFactory(
                                sslProperties.getKeyStoreType(),
                                sslProperties.getKeyStorePath(),
                                sslProperties.getKeyStorePassword()))
                        .trustManager(SslUtils.getTrustManagerFactory(sslProperties.getTrustStoreType(),
                                sslProperties.getTrustStorePath(),
                                sslProperties.getTrustStorePassword()))
                        .clientAuth(sslProperties.getClientAuth())
                        .protocols(sslProperties.getProtocol());
                // GrpcSslContexts.configure adds the ALPN and cipher settings that gRPC needs over
                // HTTP/2 before the context is built.
                builder.sslContext(GrpcSslContexts.configure(sslContext).build());
            }
            // The field is set only after start succeeds, so a failed bind leaves it null.
            server = builder.build().start();
            logger.info("Utility service listens on port {}{}", properties.getPort(),
                    sslProperties.isEnabled() ? " over TLS" : "");
        } catch (Exception e) {
            // Any failure, from reading key stores to binding the port, is rethrown unchecked with
            // its cause.
            throw new IllegalStateException("Cannot start the utility service", e);
        }
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            // shutdown rejects new calls and lets running ones finish without waiting for them;
            // clearing the field makes a second stop a no-op.
            server.shutdown();
            server = null;
        }
    }
}

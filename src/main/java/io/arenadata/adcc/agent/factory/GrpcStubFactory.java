/*
 * Opens Netty-based gRPC channels and wraps them in stubs for the discovery service and the ADCC
 * service. Both public methods build a channel with the given connect timeout in milliseconds and
 * retry count. The channel uses TLS with key and trust managers from SslProperties when SSL is
 * enabled, and plaintext otherwise. Any failure, such as a key store that cannot be loaded, is
 * logged and returned as an empty Optional instead of being thrown.
 */
package io.arenadata.adcc.agent.factory;

import ADBCC.AdccServiceGrpc;
import ADBCC.DiscoveryServerServiceGrpc;

import io.arenadata.adcc.agent.dto.StubsDto;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.common.util.SslUtils;
import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcStubFactory {

    private static final Logger logger = LoggerFactory.getLogger(GrpcStubFactory.class);

    private final SslProperties sslProperties;

    public GrpcStubFactory(SslProperties sslProperties) {
        this.sslProperties = sslProperties;
    }

    public Optional<DiscoveryServerServiceGrpc.DiscoveryServerServiceBlockingStub> getDiscoveryBlockingStub(String target, int timeout, int retryCount) {
        try {
            return Optional.of(DiscoveryServerServiceGrpc.newBlockingStub(getManagedChannel(target, timeout, retryCount)));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Optional.empty();
        }
    }

    public Optional<StubsDto<AdccServiceGrpc.AdccServiceStub, AdccServiceGrpc.AdccServiceBlockingStub>> getAdccServiceStubs(String target, int timeout, int retryCount) {
        try {
            // One channel backs both the asynchronous and the blocking stub, and StubsDto returns
            // the channel together with them.
            ManagedChannel managedChannel = getManagedChannel(target, timeout, retryCount);
            return Optional.of(new StubsDto<>(AdccServiceGrpc.newStub(managedChannel),
                    AdccServiceGrpc.newBlockingStub(managedChannel), managedChannel));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Optional.empty();
        }
    }

    private ManagedChannel getManagedChannel(String target, int timeout, int retryCount) throws Exception {
        NettyChannelBuilder channelBuilder = NettyChannelBuilder.forTarget(target)
                .withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout)
                .maxRetryAttempts(retryCount);

        if (sslProperties.isEnabled()) {
            // Key and trust managers are loaded from the configured stores on every channel build;
            // if loading throws, callers return an empty Optional.
            channelBuilder.sslContext(GrpcSslContexts.forClient().clientAuth(sslProperties.getClientAuth())
                    .keyManager(SslUtils.getKeyManagerFactory(sslProperties.getKeyStoreType(),
                            sslProperties.getKeyStorePath(),
                            sslProperties.getKeyStorePassword()))
                    .trustManager(SslUtils.getTrustManagerFactory(sslProperties.getTrustStoreType(),
                            sslProperties.getTrustStorePath(),
                            sslProperties.getTrustStorePassword()))
                    .build());
        } else {
            channelBuilder.usePlaintext();
        }

        return channelBuilder.build();
    }
}

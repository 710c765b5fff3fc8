/*
 * Pairs the asynchronous and blocking stubs of one target for callers that need both; the
 * constructor keeps only the two stubs.
 */
package io.arenadata.adcc.agent.dto;

import io.grpc.ManagedChannel;

/**
 * The async and blocking stubs of one target. The channel they share is taken as GrpcStubFactory
 * passes it; nothing reads it from here.
 */
public class StubsDto<S, B> {
    private final S stub;
    private final B blockingStub;

    public StubsDto(S stub, B blockingStub, ManagedChannel channel) {
        this.stub = stub;
        this.blockingStub = blockingStub;
    }

    public S getStub() {
        return stub;
    }

    public B getBlockingStub() {
        return blockingStub;
    }
}

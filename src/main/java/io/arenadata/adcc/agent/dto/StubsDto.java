package io.arenadata.adcc.agent.dto;

import io.grpc.ManagedChannel;

/**
 * The async and blocking stubs of one target and the channel they share.
 */
public class StubsDto<S, B> {
    private final S stub;
    private final B blockingStub;
    private final ManagedChannel channel;

    public StubsDto(S stub, B blockingStub, ManagedChannel channel) {
        this.stub = stub;
        this.blockingStub = blockingStub;
        this.channel = channel;
    }

    public S getStub() {
        return stub;
    }

    public B getBlockingStub() {
        return blockingStub;
    }

    public ManagedChannel getChannel() {
        return channel;
    }
}

/*
 * Holds the connection details for one server target: its address string, the asynchronous and
 * blocking gRPC stubs, an instance id, and the time the object was built. Equality and hash code
 * depend on the target alone, so two instances for the same target compare equal in sets and maps
 * even when their stubs or ids differ.
 */
package io.arenadata.adcc.agent.dto;

import ADBCC.AdccServiceGrpc;

import java.time.ZonedDateTime;
import java.util.Objects;

public class ServerDto {

    private final ZonedDateTime created;
    private final String target;
    private final AdccServiceGrpc.AdccServiceStub stub;
    private final AdccServiceGrpc.AdccServiceBlockingStub blockStub;
    private final String instanceId;

    public ServerDto(String target, AdccServiceGrpc.AdccServiceStub stub, AdccServiceGrpc.AdccServiceBlockingStub blockStub,
                     String instanceId) {
        this.target = target;
        this.stub = stub;
        this.blockStub = blockStub;
        this.instanceId = instanceId;

        // The creation time comes from the system clock in the default zone when the constructor
        // runs; it is not passed in.
        this.created = ZonedDateTime.now();
    }

    public ZonedDateTime getCreatedAt() {
        return created;
    }

    public AdccServiceGrpc.AdccServiceStub getStub() {
        return stub;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServerDto serverDto = (ServerDto) o;
        return Objects.equals(target, serverDto.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target);
    }

    public AdccServiceGrpc.AdccServiceBlockingStub getBlockStub() {
        return blockStub;
    }

    @Override
    public String toString() {
        return "ServerDto{" +
                "createdAt=" + created +
                ", target='" + target + '\'' +
                '}';
    }

    public String getInstanceId() {
        return instanceId;
    }
}

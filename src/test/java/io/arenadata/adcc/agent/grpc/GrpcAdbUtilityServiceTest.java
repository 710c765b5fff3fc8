package io.arenadata.adcc.agent.grpc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.AdbUtilityServiceGrpc;
import ADBCC.adbUtilityService.AdbUtilityServiceModel;

import com.google.protobuf.Empty;

import io.arenadata.adcc.agent.properties.AdbUtilityServiceProperties;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.agent.service.impl.BashExecutorService;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the gpconfig and gpstop stand-ins of stubs/bin, which the build puts first on PATH.
 */
class GrpcAdbUtilityServiceTest {

    @TempDir
    Path folder;

    @Test
    void runsGpconfigAndGpstopWithQuotingAndReportsFailures() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PropertyService.init("-Dconfig=" + Files.writeString(folder.resolve("agent.properties"),
                "utility.service.port=" + port + "\n"));
        GrpcServer server = new GrpcServer(new AdbUtilityServiceProperties(), new SslProperties(), new BashExecutorService());
        server.start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        try {
            AdbUtilityServiceGrpc.AdbUtilityServiceBlockingStub stub = AdbUtilityServiceGrpc.newBlockingStub(channel);
            String value = "it's a \"quoted\" $HOME";

            stub.gucWrite(AdbUtilityServiceModel.GUCWriteRequest.newBuilder().setName("test_guc").setValue(value).build());
            String read = stub.gucRead(AdbUtilityServiceModel.GUCReadRequest.newBuilder().setName("test_guc").build())
                    .getResponse();
            stub.adbReload(Empty.getDefaultInstance());

            assertTrue(read.contains("value: " + value + "\n"), read);
            assertThrows(StatusRuntimeException.class, () -> stub.gucRead(
                    AdbUtilityServiceModel.GUCReadRequest.newBuilder().setName("never_set").build()));
        } finally {
            channel.shutdownNow();
            server.stop();
        }
    }
}

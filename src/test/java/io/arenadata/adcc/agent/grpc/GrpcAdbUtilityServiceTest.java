/*
 * Starts the agent's gRPC utility server on a free localhost port, with settings written to a
 * temporary properties file, and drives it through a blocking stub. One test uses plaintext and
 * the other uses mutual TLS. start must run before any channel is built, because it sets the port
 * field that the channels read. Each test shuts its channels down and stops the server in finally,
 * so the server stops even when an assertion fails.
 */
package io.arenadata.adcc.agent.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.AdbUtilityServiceGrpc;
import ADBCC.adbUtilityService.AdbUtilityServiceModel;

import com.google.protobuf.Empty;

import io.arenadata.adcc.agent.properties.AdbUtilityServiceProperties;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.agent.service.impl.BashExecutorService;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.common.util.SslUtils;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the gpconfig and gpstop stand-ins of stubs/bin, which the build puts first on PATH.
 */
class GrpcAdbUtilityServiceTest {

    /**
     * Fresh per test; it holds agent.properties and, for the TLS test, the generated PKCS12 store.
     */
    @TempDir
    Path folder;

    /**
     * Set by start and read afterwards by every channel the test builds.
     */
    private int port;

    @Test
    void runsGpconfigAndGpstopWithQuotingAndReportsFailures() throws Exception {
        GrpcServer server = start("");
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        try {
            AdbUtilityServiceGrpc.AdbUtilityServiceBlockingStub stub = AdbUtilityServiceGrpc.newBlockingStub(channel);
            // The value mixes a single quote, double quotes and $HOME, so the round trip only
            // passes if the shell commands receive it verbatim, without expansion or word
            // splitting.
            String value = "it's a \"quoted\" $HOME";

            stub.gucWrite(AdbUtilityServiceModel.GUCWriteRequest.newBuilder().setName("test_guc").setValue(value).build());
            String read = stub.gucRead(AdbUtilityServiceModel.GUCReadRequest.newBuilder().setName("test_guc").build())
                    .getResponse();
            stub.adbReload(Empty.getDefaultInstance());

            // contains rather than equals, so other lines in the read output are allowed; the
            // value must still be followed directly by a newline.
            assertTrue(read.contains("value: " + value + "\n"), read);
            // A name that was never written makes the server fail the call, which the blocking
            // stub raises as StatusRuntimeException rather than returning an empty answer.
            assertThrows(StatusRuntimeException.class, () -> stub.gucRead(
                    AdbUtilityServiceModel.GUCReadRequest.newBuilder().setName("never_set").build()));
        } finally {
            channel.shutdownNow();
            server.stop();
        }
    }

    @Test
    void overMutualTlsAnswersAClientWhoseCertificateItTrustsAndNotAPlaintextOne() throws Exception {
        // One self-signed certificate for localhost serves as key store and trust store on both sides.
        String store = folder.resolve("agent.p12").toString();
        // keytool from the running JDK makes an EC key pair with a self-signed certificate whose
        // SAN is localhost, so hostname checks pass for "localhost"; exit code 0 is required
        // before the server starts.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "agent", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret").inheritIO().start().waitFor());
        // client-auth=require makes the server demand a client certificate, and trusting only the
        // same store means that certificate is the only one it accepts.
        GrpcServer server = start("ssl.enabled=true\nssl.client-auth=require\n"
                + "ssl.key-store-path=" + store + "\nssl.key-store-type=PKCS12\nssl.key-store-password=secret\n"
                + "ssl.trust-store-path=" + store + "\nssl.trust-store-type=PKCS12\nssl.trust-store-password=secret\n");
        // This channel presents the same key and trusts the same certificate, so both sides of the
        // handshake succeed.
        ManagedChannel tls = NettyChannelBuilder.forAddress("localhost", port).sslContext(GrpcSslContexts.forClient()
                .keyManager(SslUtils.getKeyManagerFactory("PKCS12", store, "secret"))
                .trustManager(SslUtils.getTrustManagerFactory("PKCS12", store, "secret")).build()).build();
        ManagedChannel plaintext = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        AdbUtilityServiceModel.GUCReadRequest read = AdbUtilityServiceModel.GUCReadRequest.newBuilder().setName("tls_guc").build();
        try {
            AdbUtilityServiceGrpc.AdbUtilityServiceBlockingStub stub = AdbUtilityServiceGrpc.newBlockingStub(tls);
            stub.gucWrite(AdbUtilityServiceModel.GUCWriteRequest.newBuilder().setName("tls_guc").setValue("on").build());

            String answer = stub.gucRead(read).getResponse();
            assertTrue(answer.contains("value: on\n"), answer);
            // A plaintext channel cannot complete the TLS handshake, so even a read of an existing
            // name fails.
            assertThrows(StatusRuntimeException.class, () -> AdbUtilityServiceGrpc.newBlockingStub(plaintext).gucRead(read));
        } finally {
            tls.shutdownNow();
            plaintext.shutdownNow();
            server.stop();
        }
    }

    /**
     * Writes the settings plus the chosen port into agent.properties, loads them, then builds and
     * starts the server; later settings lines for the same key are not guarded against.
     */
    private GrpcServer start(String settings) throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Files.writeString returns the path it wrote, which becomes the -Dconfig argument, so the
        // file exists before init loads it and before the server and its properties are
        // constructed.
        PropertyService.init("-Dconfig=" + Files.writeString(folder.resolve("agent.properties"),
                settings + "utility.service.port=" + port + "\n"));
        GrpcServer server = new GrpcServer(new AdbUtilityServiceProperties(), new SslProperties(), new BashExecutorService());
        server.start();
        return server;
    }
}

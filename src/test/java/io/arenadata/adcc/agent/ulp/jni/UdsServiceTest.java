/*
 * Checks the Unix-domain socket receiver used by the agent. A bare UdsService is fed hand-built
 * packets, and a SourceExecutor made by ExecutorFactory is fed protobuf queries through both of
 * its sockets. The packet helper builds each packet as a fixed-size signature, five big-endian
 * ints and the body, and the receive helper polls until a packet arrives. Both tests also require
 * that stop can be called twice, ends the readers and removes the socket files.
 */
package io.arenadata.adcc.agent.ulp.jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.agent.Query;
import ADBCC.agent.QueryId;

import io.arenadata.adcc.agent.enums.ThreadNames;
import io.arenadata.adcc.agent.factory.ExecutorFactory;
import io.arenadata.adcc.agent.grpc.AdccClient;
import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.properties.SourceExecutorProperties;
import io.arenadata.adcc.agent.properties.UlpWorkerProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.service.SourceExecutor;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.Utils;

import java.lang.reflect.Proxy;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UdsServiceTest {

    @TempDir
    Path folder;

    @Test
    void receivesPacketsWrittenToItsSocketInTheDocumentedLayout() throws Exception {
        // A leftover ordinary file at the socket path must not stop the service from binding,
        // since the clients below connect to this same path once the service exists.
        Files.writeString(folder.resolve("ulp.sock"), "stale");
        UdsService service = new UdsService(new SocketParam(folder.toString(), "ulp.sock"));
        // With no client connected, receive returns at once with a negative result instead of
        // blocking, which is why the receive helper retries.
        assertTrue(service.receive().getReceiveResult() < 0);
        // A 100,000-byte body checks that a large part, which the socket may deliver over several
        // reads, comes back whole and in order.
        byte[] large = new byte[100_000];
        Arrays.fill(large, (byte) 7);

        try (SocketChannel sender = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            sender.connect(UnixDomainSocketAddress.of(folder.resolve("ulp.sock")));
            // Header fields come back exactly as written and are not checked against the body: cnt
            // 2 and length 5 are reported, while the buffer holds only the 3 bytes of this part.
            sender.write(packet("sig-1", 2, 1, 3, 5, new byte[]{1, 2, 3}));
            // The sender closes straight after the second write, so both packets must stay
            // readable from what was sent before the close.
            sender.write(packet("sig-2", 1, 1, 9, large.length, large));
        }

        AdbccPacket first = receive(service);
        assertEquals("sig-1", first.getULPHeaderSig());
        assertEquals(2, first.getULPHeaderCnt());
        assertEquals(1, first.getULPHeaderSeq());
        assertEquals(3, first.getPacketHeaderType());
        assertEquals(5, first.getPacketHeaderLength());
        assertArrayEquals(new byte[]{1, 2, 3}, first.getReceivingDataBuffer());
        AdbccPacket second = receive(service);
        assertEquals("sig-2", second.getULPHeaderSig());
        assertArrayEquals(large, second.getReceivingDataBuffer());

        // A second stop must not throw, and stop deletes the socket file.
        service.stop();
        service.stop();
        assertFalse(Files.exists(folder.resolve("ulp.sock")));
    }

    @Test
    void socketExecutorReadsBothSocketsUntilStopAndStopsTwiceQuietly() throws Exception {
        // PropertyService takes a "-Dconfig=<path>" argument; this file points socketFolder at the
        // temporary folder, where the executor creates its sockets.
        PropertyService.init("-Dconfig=" + Files.writeString(folder.resolve("agent.properties"), "socketFolder=" + folder + "\n"));
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy stands in for the gRPC client and records each call as its method name plus
        // the label of the Query passed first, e.g. "createQuery 1-0-1".
        AdccClient client = (AdccClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdccClient.class},
                (proxy, method, args) -> calls.add(method.getName() + " " + Utils.getLabel(((Query) args[0]).getQueryId())));
        SourceExecutor executor = new ExecutorFactory().getSourceExecutor(new SourceExecutorProperties(),
                new ClusterArchivedProvider(null, 1), new UlpWorkerProperties(), new SendService(client));
        List<Path> sockets = List.of(folder.resolve("ulp.sock"), folder.resolve("node-metric.sock"));

        executor.start();
        // ssid is set to the socket's index, so the label shows which socket a query came through:
        // 1-0-1 from ulp.sock and 1-1-1 from node-metric.sock.
        for (int ssid = 0; ssid < sockets.size(); ssid++) {
            byte[] query = Query.newBuilder().setQueryId(QueryId.newBuilder().setTmid(1).setSsid(ssid).setCcnt(1)).build()
                    .toByteArray();
            try (SocketChannel sender = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                sender.connect(UnixDomainSocketAddress.of(sockets.get(ssid)));
                sender.write(packet("sig", 1, 1, 1, query.length, query));
            }
        }
        // Delivery to the client is asynchronous, so this polls for up to 50 × 100 ms = 5 s until
        // both calls are seen.
        for (int i = 0; i < 50 && calls.size() < 2; i++) {
            Thread.sleep(100);
        }
        // The calls are compared as sets because the two sockets are read on separate threads and
        // the calls may arrive in either order.
        assertEquals(Set.of("createQuery 1-0-1", "createQuery 1-1-1"), Set.copyOf(calls));

        executor.stop();
        // The reader threads are found by name; stop must end both within the same 5 s polling
        // limit and remove both socket files.
        Set<String> readers = Set.of(ThreadNames.ULP_SERVER.getName(), ThreadNames.NODE_METRIC_SERVER.getName());
        BooleanSupplier readersRun = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> readers.contains(thread.getName()));
        for (int i = 0; i < 50 && readersRun.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertFalse(readersRun.getAsBoolean());
        assertFalse(Files.exists(sockets.get(0)) || Files.exists(sockets.get(1)));
        assertDoesNotThrow(executor::stop);
    }

    /**
     * Calls receive up to 100 times and returns the first packet with a positive result; a result
     * of zero or below means no packet yet.
     */
    private static AdbccPacket receive(UdsService service) {
        for (int i = 0; i < 100; i++) {
            AdbccPacket packet = service.receive();
            if (packet.getReceiveResult() > 0) {
                return packet;
            }
        }
        throw new AssertionError("no packet");
    }

    /**
     * Builds one packet as the service reads it: the ASCII signature, cut or zero-padded to
     * SIG_LENGTH bytes, then cnt, seq, type, length and the body length as big-endian ints, then
     * the body. The header written is SIG_LENGTH + 20 bytes, which HEADER_LENGTH must cover; for
     * "sig-1" with 3 data bytes the buffer is HEADER_LENGTH + 3 bytes. flip limits the buffer to
     * what was written.
     */
    private static ByteBuffer packet(String sig, int cnt, int seq, int type, int length, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(UdsService.HEADER_LENGTH + data.length);
        buffer.put(Arrays.copyOf(sig.getBytes(StandardCharsets.US_ASCII), UdsService.SIG_LENGTH));
        buffer.putInt(cnt).putInt(seq).putInt(type).putInt(length).putInt(data.length).put(data);
        return buffer.flip();
    }
}

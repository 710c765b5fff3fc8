package io.arenadata.adcc.agent.ulp.jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UdsServiceTest {

    @TempDir
    Path folder;

    @Test
    void receivesPacketsWrittenToItsSocketInTheDocumentedLayout() throws Exception {
        Files.writeString(folder.resolve("ulp.sock"), "stale");
        UdsService service = new UdsService(new SocketParam(folder.toString(), "ulp.sock"));
        assertTrue(service.receive().getReceiveResult() < 0);
        byte[] large = new byte[100_000];
        Arrays.fill(large, (byte) 7);

        try (SocketChannel sender = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            sender.connect(UnixDomainSocketAddress.of(folder.resolve("ulp.sock")));
            sender.write(packet("sig-1", 2, 1, 3, 5, new byte[]{1, 2, 3}));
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

        service.stop();
        service.stop();
        assertFalse(Files.exists(folder.resolve("ulp.sock")));
    }

    private static AdbccPacket receive(UdsService service) {
        for (int i = 0; i < 100; i++) {
            AdbccPacket packet = service.receive();
            if (packet.getReceiveResult() > 0) {
                return packet;
            }
        }
        throw new AssertionError("no packet");
    }

    private static ByteBuffer packet(String sig, int cnt, int seq, int type, int length, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(UdsService.HEADER_LENGTH + data.length);
        buffer.put(Arrays.copyOf(sig.getBytes(StandardCharsets.US_ASCII), UdsService.SIG_LENGTH));
        buffer.putInt(cnt).putInt(seq).putInt(type).putInt(length).putInt(data.length).put(data);
        return buffer.flip();
    }
}

/*
 * Listens on a Unix-domain socket with one selector in non-blocking mode, accepts any number of
 * senders, and splits each sender's byte stream into packets of the framing shown below. receive
 * runs one select round of at most 100 ms only while no parsed packet waits, parses every complete
 * packet of each readable sender into a queue, and returns one packet per call. Each connection
 * keeps its own read buffer as its selection key's attachment, so partial packets survive between
 * reads. Nothing here is synchronized, so receive and stop need a single calling thread.
 */
package io.arenadata.adcc.agent.ulp.jni;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the database's packets on a Unix-domain stream socket at folder/name. A sender
 * connects, writes packets back to back and may close. Each packet, integers big-endian:
 * <pre>
 *   16 bytes  sig         ASCII, NUL-padded; the same for all parts of one message
 *   int32     cnt         number of parts of the message
 *   int32     seq         this part's number, 1..cnt
 *   int32     type        packet type, an index of UlpUtils.PACKET_TYPE_TO_CLASS
 *   int32     length      length of the whole serialized message
 *   int32     partLength  number of data bytes that follow
 *   partLength bytes      this part of the serialized message
 * </pre>
 */
public class UdsService implements UlpService {

    private static final Logger logger = LoggerFactory.getLogger(UdsService.class);

    static final int SIG_LENGTH = 16;
    /**
     * 16 bytes of sig plus five int32 fields: 16 + 5 * 4 = 36 bytes before the data.
     */
    static final int HEADER_LENGTH = SIG_LENGTH + 5 * Integer.BYTES;
    private static final long WAIT_MS = 100;
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Path path;
    private final Selector selector;
    private final ServerSocketChannel server;
    private final Queue<AdbccPacket> received = new ArrayDeque<>();

    public UdsService(SocketParam socketParam) {
        path = socketParam.getPath();
        try {
            // The parent folder must exist before bind, and a leftover socket file is deleted
            // first because bind fails on an existing path.
            Files.createDirectories(path.getParent());
            Files.deleteIfExists(path);
            selector = Selector.open();
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(path));
            server.configureBlocking(false);
            server.register(selector, SelectionKey.OP_ACCEPT);
            logger.info("Listening on {}", path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot bind " + path, e);
        }
    }

    @Override
    public AdbccPacket receive() {
        try {
            // While packets are queued no select runs, so they come back without waiting; if
            // select finds nothing within 100 ms the queue stays empty and NONE is returned.
            if (received.isEmpty() && selector.select(WAIT_MS) > 0) {
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.isAcceptable()) {
                        accept();
                    } else if (key.isReadable()) {
                        read(key);
                    }
                }
                // The selector never empties the selected set itself; without this the same keys
                // would be handled again next round.
                selector.selectedKeys().clear();
            }
        } catch (IOException | ClosedSelectorException e) {
            // Failures are only logged and a queued packet or NONE is still returned, so a polling
            // loop keeps going; after stop the closed selector lands here too.
            logger.debug("Receive on {} failed: {}", path, e.getMessage());
        }
        AdbccPacket packet = received.poll();
        return packet != null ? packet : AdbccPacket.NONE;
    }

    private void accept() throws IOException {
        SocketChannel client = server.accept();
        if (client != null) {
            client.configureBlocking(false);
            // The buffer rides on the key so each sender's unfinished packet is kept between
            // reads.
            client.register(selector, SelectionKey.OP_READ, ByteBuffer.allocate(BUFFER_SIZE));
        }
    }

    private void read(SelectionKey key) {
        ByteBuffer buffer = (ByteBuffer) key.attachment();
        try {
            // read is the byte count, 0 for none, or -1 once the sender closed; bytes already
            // buffered are still parsed before the close below.
            int read = ((SocketChannel) key.channel()).read(buffer);
            buffer.flip();
            // A packet is taken only when its header is in and the partLength field at offset 32
            // shows all its data is in too: with 100 data bytes, 136 bytes must remain.
            while (buffer.remaining() >= HEADER_LENGTH
                    && buffer.remaining() >= HEADER_LENGTH + buffer.getInt(buffer.position() + HEADER_LENGTH - Integer.BYTES)) {
                received.add(readPacket(buffer));
            }
            buffer.compact();
            // Once the next packet's whole header is buffered its full length is known; a packet
            // longer than the buffer gets a bigger one, or it could never complete.
            if (buffer.position() >= HEADER_LENGTH) {
                key.attach(grow(buffer, HEADER_LENGTH + buffer.getInt(HEADER_LENGTH - Integer.BYTES)));
            }
            // Closing cancels the key, so the selector stops reporting this sender; bytes of an
            // unfinished packet go with it.
            if (read < 0) {
                key.channel().close();
            }
        } catch (IOException e) {
            logger.warn("Read on {} failed: {}", path, e.getMessage());
            key.cancel();
        }
    }

    /**
     * Returns the same buffer while packetLength fits; otherwise copies the filled bytes into a
     * buffer of exactly packetLength, left positioned after them so the next read appends, e.g.
     * 100036 bytes for a 100000-byte part.
     */
    private static ByteBuffer grow(ByteBuffer buffer, int packetLength) {
        if (packetLength <= buffer.capacity()) {
            return buffer;
        }
        buffer.flip();
        return ByteBuffer.allocate(packetLength).put(buffer);
    }

    /**
     * Reads the fields in wire order and moves the buffer past the packet; the caller has made
     * sure all of it is present.
     */
    private static AdbccPacket readPacket(ByteBuffer buffer) {
        byte[] sig = new byte[SIG_LENGTH];
        buffer.get(sig);
        int cnt = buffer.getInt();
        int seq = buffer.getInt();
        int type = buffer.getInt();
        int length = buffer.getInt();
        byte[] data = new byte[buffer.getInt()];
        buffer.get(data);
        // Every NUL is removed, not only the trailing padding.
        String sigText = new String(sig, StandardCharsets.US_ASCII).replace("\0", "");
        // The result is the number of bytes consumed, never below 36, so it is always above 0.
        return new AdbccPacket(HEADER_LENGTH + data.length, sigText, cnt, seq, type, length, data);
    }

    @Override
    public void stop() {
        try {
            // Closing every registered channel, the listening one included, drops all senders; a
            // second stop throws ClosedSelectorException here and only logs it.
            for (SelectionKey key : selector.keys()) {
                key.channel().close();
            }
        } catch (ClosedSelectorException e) {
            logger.debug("{} already stopped", path);
        } catch (IOException e) {
            logger.warn("Close of {} failed: {}", path, e.getMessage());
        }
        try {
            selector.close();
            server.close();
            // Removing the socket file leaves the path free for the next bind.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            logger.warn("Stop of {} failed: {}", path, e.getMessage());
        }
    }
}

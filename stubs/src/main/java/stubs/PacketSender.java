/*
 * Stand-in for the database extension's packet sender: writes protobuf messages to the agent's
 * Unix-domain socket, split into parts, then closes the connection.
 *
 * java -cp 'stubs/target/classes:stubs/target/lib/*' stubs.PacketSender [options] FILE
 *   --socket PATH      agent socket (default /tmp/adcc-agent/ulp.sock)
 *   --part-size N      data bytes per part at most (default 1024)
 *   --order ORDER      parts of each message in normal, reverse or shuffle order (default normal)
 *   --drop-last        leave out the last part of every message of more than one part
 *   --cnt N, --seq N   write N as cnt, or as seq, in every packet header (bad packets)
 *
 * FILE: blocks, each a line "type: N" followed by the text-format body of one message (up to the
 * next "type:" line or the end); "#" starts a comment. Types: 1 Query, 2 Query.QueryStatus, 3 Plan,
 * 4 Plan.Node.NodeStatus, 5 Plan.Node.NodeMetric, 6 Plan.Node.NodeStatusMetric,
 * 7 SpillAggregateSnapshot, 8 TransactionResourceGroup, 9 TransactionStatus (package ADBCC.agent).
 *
 * Packet: sig (16 ASCII bytes, NUL-padded, one per message), then big-endian int32 cnt, seq, type,
 * length (whole message), partLength, then partLength bytes: bytes [(seq-1)*partSize, ...) of it.
 */
package stubs;

import ADBCC.agent.Plan;
import ADBCC.agent.Query;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.agent.TransactionResourceGroup;
import ADBCC.agent.TransactionStatus;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketSender {

    private static final Logger logger = LoggerFactory.getLogger(PacketSender.class);

    private static final Map<Integer, Supplier<Message.Builder>> TYPES = Map.of(
            1, Query::newBuilder,
            2, Query.QueryStatus::newBuilder,
            3, Plan::newBuilder,
            4, Plan.Node.NodeStatus::newBuilder,
            5, Plan.Node.NodeMetric::newBuilder,
            6, Plan.Node.NodeStatusMetric::newBuilder,
            7, SpillAggregateSnapshot::newBuilder,
            8, TransactionResourceGroup::newBuilder,
            9, TransactionStatus::newBuilder);

    private static final Pattern TYPE_LINE = Pattern.compile("^\\s*type\\s*:\\s*(\\d+)\\s*$");

    public static void main(String[] args) throws Exception {
        String socket = "/tmp/adcc-agent/ulp.sock";
        String order = "normal";
        String file = null;
        int partSize = 1024;
        boolean dropLast = false;
        Integer cntOverride = null;
        Integer seqOverride = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--socket" -> socket = args[++i];
                case "--part-size" -> partSize = Integer.parseInt(args[++i]);
                case "--order" -> order = args[++i];
                case "--drop-last" -> dropLast = true;
                case "--cnt" -> cntOverride = Integer.parseInt(args[++i]);
                case "--seq" -> seqOverride = Integer.parseInt(args[++i]);
                default -> {
                    if (args[i].startsWith("--") || file != null) {
                        throw new IllegalArgumentException("Unknown argument " + args[i]);
                    }
                    file = args[i];
                }
            }
        }
        if (file == null || partSize < 1 || !List.of("normal", "reverse", "shuffle").contains(order)) {
            throw new IllegalArgumentException("Usage: PacketSender [--socket PATH] [--part-size N>0] "
                    + "[--order normal|reverse|shuffle] [--drop-last] [--cnt N] [--seq N] FILE");
        }

        List<ByteBuffer> packets = new ArrayList<>();
        int sigBase = ThreadLocalRandom.current().nextInt();
        int messages = 0;
        for (Map.Entry<Integer, Message> entry : parse(Files.readString(Path.of(file)))) {
            byte[] data = entry.getValue().toByteArray();
            byte[] sig = String.format("%08x%08x", sigBase, messages++).getBytes(StandardCharsets.US_ASCII);
            int cnt = Math.max(1, (data.length + partSize - 1) / partSize);
            List<ByteBuffer> parts = new ArrayList<>();
            for (int seq = 1; seq <= cnt; seq++) {
                int from = (seq - 1) * partSize;
                int to = Math.min(seq * partSize, data.length);
                ByteBuffer packet = ByteBuffer.allocate(36 + to - from);
                packet.put(sig)
                        .putInt(cntOverride != null ? cntOverride : cnt)
                        .putInt(seqOverride != null ? seqOverride : seq)
                        .putInt(entry.getKey())
                        .putInt(data.length)
                        .putInt(to - from)
                        .put(data, from, to - from)
                        .flip();
                parts.add(packet);
            }
            if (dropLast && cnt > 1) {
                parts.remove(cnt - 1);
            }
            if (order.equals("reverse")) {
                Collections.reverse(parts);
            } else if (order.equals("shuffle")) {
                Collections.shuffle(parts);
            }
            packets.addAll(parts);
        }

        try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.connect(UnixDomainSocketAddress.of(socket));
            for (ByteBuffer packet : packets) {
                while (packet.hasRemaining()) {
                    channel.write(packet);
                }
            }
        }
        logger.info("Sent {} messages in {} packets to {}", messages, packets.size(), socket);
    }

    /** Splits the file into "type: N" blocks and parses each body as the text format of type N. */
    static List<Map.Entry<Integer, Message>> parse(String text) throws TextFormat.ParseException {
        List<Map.Entry<Integer, Message>> result = new ArrayList<>();
        Integer type = null;
        StringBuilder body = new StringBuilder();
        for (String line : (text + "\ntype: 0").split("\n")) {
            Matcher m = TYPE_LINE.matcher(line);
            if (!m.matches()) {
                if (type == null && !line.isBlank() && !line.trim().startsWith("#")) {
                    throw new IllegalArgumentException("Text before the first \"type: N\" line: " + line);
                }
                body.append(line).append('\n');
                continue;
            }
            if (type != null) {
                Supplier<Message.Builder> builder = TYPES.get(type);
                if (builder == null) {
                    throw new IllegalArgumentException("Unknown packet type " + type);
                }
                Message.Builder message = builder.get();
                TextFormat.merge(body, message);
                result.add(Map.entry(type, message.build()));
            }
            type = Integer.parseInt(m.group(1));
            body.setLength(0);
        }
        return result;
    }
}

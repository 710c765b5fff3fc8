/*
 * Reassembles packets into messages and hands each finished message to a UlpWorkerTask on the
 * calling thread. While the cluster is flagged as archived, process() drops every packet. A
 * one-packet message is sent at once. Parts of a larger message are collected in a concurrent
 * cache keyed by sig until UlpMessage reports it complete, and each new entry is registered with a
 * ContainerWithTimer together with a deadline. Subclasses supply start() to receive the packets.
 */
package io.arenadata.adcc.agent.ulp;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import io.arenadata.adcc.agent.enums.ThreadNames;
import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.properties.UlpWorkerProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public abstract class UlpServer extends AbstractBaseServer {

    /**
     * Added to the current time to form the deadline given to the cleaner for each new
     * multi-packet entry.
     */
    private static final long TIMEOUT_MS = 25_000;

    protected final ContainerWithTimer<Map<String, UlpMessage>> ulpCacheCleaner;
    private final Map<String, UlpMessage> ulpCache;
    private final ClusterArchivedProvider clusterArchivedProvider;
    private final UlpWorkerProperties ulpWorkerProperties;
    private final ThreadNames threadName;
    private final SendService sendService;

    protected UlpServer(ClusterArchivedProvider clusterArchivedProvider,
                        UlpWorkerProperties ulpWorkerProperties,
                        ExecutorService workers,
                        ThreadNames threadName,
                        SendService sendService
    ) {
        super(workers);
        this.clusterArchivedProvider = clusterArchivedProvider;
        this.ulpWorkerProperties = ulpWorkerProperties;
        this.threadName = threadName;
        this.ulpCache = new ConcurrentHashMap<>();
        this.ulpCacheCleaner = new ContainerWithTimer<>(ulpCache);
        this.sendService = sendService;
    }

    public abstract void start() throws UnsupportedOperationException, TextFormat.ParseException, InvalidProtocolBufferException;

    protected void process(byte[] packetData, String sig, int cnt, int seq, int type, int length) {
        if (clusterArchivedProvider.get()) {
            return;
        }
        // seq counts from 1, so values below 1 for either field are rejected before they are used.
        if ((cnt < 1) || (seq < 1)) {
            logger.error("Error: cnt and seq must be positive");
            return;
        }
        if (cnt == 1) {
            UlpMessage message = new UlpMessage(sig, cnt, length);
            if (seq == 1) {
                message.add(seq, packetData);
                message.setType(type);
                // call() runs on this thread, not on the workers executor, so process() returns
                // only after the message is handled.
                new UlpWorkerTask(message, sendService, ulpWorkerProperties.getMaxMessageKbSize()).call();
            } else {
                logger.error("Error: cnt == 1, but seq == {}", seq);
            }
        } else {
            // Multi-packet message: collect parts in the cache until complete
            UlpMessage message;
            // The first packet of a sig to arrive creates the entry, using that packet's length.
            if (!ulpCache.containsKey(sig)) {
                message = new UlpMessage(sig, cnt, length);
                ulpCache.put(sig, message);
                ulpCacheCleaner.putKeyWithTimeout(sig, System.currentTimeMillis() + TIMEOUT_MS);
            } else {
                message = ulpCache.get(sig);
            }
            // Only the first packet sets the type and total length, replacing the length taken
            // from whichever packet created the entry. Example: if part 2 arrives first, its
            // length holds until part 1 comes.
            if (seq == 1) {
                message.setType(type);
                message.setTotalLength(length);
            }
            message.add(seq, packetData);
            if (message.isComplete()) {
                // Removed before sending, so a later packet with the same sig starts a new
                // message.
                ulpCache.remove(sig);
                new UlpWorkerTask(message, sendService, ulpWorkerProperties.getMaxMessageKbSize()).call();
            }
        }
    }

    public long getReceivedCount() {
        // counter is inherited from AbstractBaseServer.
        return counter.sum();
    }

    public ThreadNames getThreadName() {
        return threadName;
    }
}

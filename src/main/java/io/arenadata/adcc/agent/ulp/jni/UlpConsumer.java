/*
 * Runs a receive loop on the calling thread. It pulls packets from the UlpService, counts each
 * successful one and hands it to the inherited process method, and backs off briefly when a
 * receive reports an error. The inherited cache cleaner timer is started before the loop and
 * stopped after it, so the cleaner only stops once the loop exits. stop shuts down the inherited
 * server parts first and then the UlpService.
 */
package io.arenadata.adcc.agent.ulp.jni;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import io.arenadata.adcc.agent.enums.ThreadNames;
import io.arenadata.adcc.agent.grpc.SendService;
import io.arenadata.adcc.agent.properties.UlpWorkerProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.ulp.UlpServer;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UlpConsumer extends UlpServer {
    private static final Logger logger = LoggerFactory.getLogger(UlpConsumer.class);
    private final UlpService ulpService;

    public UlpConsumer(UlpService ulpService,
                       ClusterArchivedProvider clusterArchivedProvider,
                       UlpWorkerProperties ulpWorkerProperties,
                       ExecutorService workers,
                       ThreadNames threadName,
                       SendService sendService) {

        super(clusterArchivedProvider, ulpWorkerProperties, workers, threadName, sendService);
        this.ulpService = ulpService;
    }

    /**
     * Method that starts a loop listening to new packets
     * until the current thread is interrupted.
     * @throws TextFormat.ParseException fail parsing packet
     * @throws InvalidProtocolBufferException fail parsing packet protobuf
     */
    @Override
    public void start() throws TextFormat.ParseException, InvalidProtocolBufferException {
        // Started before any packet is handled; the matching stop call runs only once the loop
        // below exits.
        ulpCacheCleaner.startTimer(10);
        do {
            AdbccPacket inputPacket = ulpService.receive();
            if (inputPacket != null && inputPacket.getReceiveResult() > 0) {
                this.inc();
                // A failure on one packet is logged with its message only, and the loop goes on to
                // the next receive.
                try { processPacket(inputPacket); }
                catch (Throwable e) { logger.error("UlpConsumer::start() exception: {}", e.getMessage()); }
            }

            // A negative result pauses for one millisecond so repeated errors do not spin the CPU;
            // a result of zero or a null packet loops again at once.
            if (inputPacket != null && inputPacket.getReceiveResult() < 0) {
                int millisecondsToWait = 1;
                try {
                    Thread.sleep(millisecondsToWait);
                } catch (InterruptedException e) {
                    logger.info("UlpConsumer InterruptedException: {}", e.getMessage());
                    // Catching the interrupt clears the thread's interrupted flag, so the loop
                    // condition would not see it; this break is what ends the loop.
                    break;
                }
            }
        } while (!Thread.currentThread().isInterrupted());

        logger.info("ulpCacheCleaner [ContainerWithTimer<Map<String, UlpMessage>>] stop");
        ulpCacheCleaner.stop();

        logger.info("UlpConsumer::start() has been interrupted");
    }

    @Override
    public void stop() {
        logger.info("UlpConsumer stop");
        super.stop();
        ulpService.stop();
    }

    private void processPacket(AdbccPacket inputPacket) {
        // Header fields are read from the packet and passed, with its data buffer, to the
        // inherited process method.
        if (inputPacket.getReceiveResult() > -1) {
            int cnt = inputPacket.getULPHeaderCnt();
            int seq = inputPacket.getULPHeaderSeq();
            int length = inputPacket.getPacketHeaderLength();
            int type = inputPacket.getPacketHeaderType();
            String sig = inputPacket.getULPHeaderSig();
            process(inputPacket.getReceivingDataBuffer(), sig, cnt, seq, type, length);
        }
    }
}

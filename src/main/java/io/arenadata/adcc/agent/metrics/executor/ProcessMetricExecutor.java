/*
 * Builds one ProcessMetricSnapshot from the current process metrics and sends it through
 * AdccClient on each execute call. A run does nothing when the cluster is reported archived.
 * Otherwise it stamps the snapshot with the current time and its bucket id, counts every fetched
 * metric in the shared incoming counter, and converts each metric to its protobuf form. When
 * copy_factor is positive, it appends derived copies before sending. An error anywhere in a run is
 * logged, and the run ends without sending.
 */
package io.arenadata.adcc.agent.metrics.executor;

import ADBCC.agent.ProcessMetricSnapshot;
import ADBCC.agent.TimeStamp;

import io.arenadata.adcc.agent.grpc.AdccClient;
import io.arenadata.adcc.agent.metrics.ProcessMetricService;
import io.arenadata.adcc.agent.metrics.model.AdccMetrics;
import io.arenadata.adcc.agent.properties.ProcessMetricExecutorProperties;
import io.arenadata.adcc.agent.provider.ClusterArchivedProvider;
import io.arenadata.adcc.agent.provider.CounterServiceProvider;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.Utils;
import io.arenadata.adcc.common.CommonConfiguration;
import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.util.EurekaUtils;
import io.arenadata.adcc.common.util.MetricUtil;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics executor. Sends metrics to adcc-server
 *
 * @see AdccClient
 */
public class ProcessMetricExecutor {
    private static final Logger logger = LoggerFactory.getLogger(ProcessMetricExecutor.class);

    private final AdccClient adccClient;
    private final ProcessMetricService service;
    private final int clusterHashcode;
    private final ProcessMetricExecutorProperties properties;
    private final ClusterArchivedProvider clusterArchivedProvider;
    /**
     * Shared counter from CounterServiceProvider; execute increments one key per metric, keyed by
     * the metric's message name.
     */
    private final CounterService<String> inCounter = CounterServiceProvider.getIn();
    /**
     * Read once from the copy_factor property with default 0; zero or a negative value means no
     * copies are added.
     */
    private final int copyFactor;

    public ProcessMetricExecutor(AdccClient adccClient, ProcessMetricService service,
                                 int clusterHashcode, ProcessMetricExecutorProperties properties,
                                 ClusterArchivedProvider clusterArchivedProvider) {
        this.adccClient = adccClient;
        this.service = service;
        this.clusterHashcode = clusterHashcode;
        this.properties = properties;
        this.clusterArchivedProvider = clusterArchivedProvider;
        this.copyFactor = PropertyService.getProperty("copy_factor", 0);
    }

    public int getInterval() {
        return properties.getInterval();
    }

    public void execute() {
        try {
            if (!clusterArchivedProvider.get()) {
                // Read once so the bucket id and the seconds and microseconds of the stamp all
                // describe the same instant.
                LocalDateTime datetime = LocalDateTime.now(CommonConfiguration.SYSTEM_CLOCK);
                long bucketId = MetricUtil.toBucketId(datetime);
                List<AdccMetrics> metrics = service.getMetrics();
                // Counting happens before the empty check, for every fetched metric, whether or
                // not anything is sent.
                metrics.forEach(metric -> inCounter.inc(EurekaUtils.getMessageName(metric)));
                // With no metrics, no snapshot is sent at all, not even an empty one.
                if (!metrics.isEmpty()) {
                    List<ProcessMetricSnapshot.ProcessMetric> metricsCollection = metrics.stream()
                            .map(this::transform)
                            .collect(Collectors.toList());
                    if (copyFactor > 0) {
                        // The copies are collected into a separate list before addAll, so the list
                        // isn't changed while it is streamed. Each original gives copyFactor
                        // copies with i from 1 to copyFactor, e.g. 2 metrics and copyFactor 3 give
                        // 2 + 6 = 8 entries.
                        metricsCollection.addAll(metricsCollection.stream()
                                .flatMap(processMetric -> IntStream.rangeClosed(1, copyFactor)
                                        .mapToObj(i -> getCopyMetrics(i, processMetric))
                                )
                                .collect(Collectors.toList()));
                    }
                    // Seconds use the configured ZONE_OFFSET; usec is the nano part divided by
                    // 1000, e.g. 123456789 ns becomes 123456 µs.
                    adccClient.sendMetrics(ProcessMetricSnapshot.newBuilder()
                            .setBucketId(bucketId)
                            .setStamp(TimeStamp.newBuilder()
                                    .setSec(datetime.toEpochSecond(CommonConfiguration.ZONE_OFFSET))
                                    .setUsec(datetime.getNano() / 1000)
                                    .build())
                            .setCluster(clusterHashcode)
                            .setHostName(properties.getHostName())
                            .addAllMetrics(metricsCollection)
                            .build());
                }
            }
        } catch (Exception e) {
            // The executor keeps no state between runs, so the snapshot of a failed run is not
            // held for a later one.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Copies the GP identifiers and process counters field by field; ram is not carried over, and
     * virtualSize is sent as vmem.
     */
    private ProcessMetricSnapshot.ProcessMetric transform(AdccMetrics input) {
        return ProcessMetricSnapshot.ProcessMetric.newBuilder()
                .setSegId(input.getGpMetrics().getSegmentId())
                .setSessionId(input.getGpMetrics().getSessionId())
                .setCcnt(input.getGpMetrics().getCcnt())
                .setUss(input.getProcessMetrics().getUss())
                .setRss(input.getProcessMetrics().getRss())
                .setPss(input.getProcessMetrics().getPss())
                .setReadBytes(input.getProcessMetrics().getBytesRead())
                .setWriteBytes(input.getProcessMetrics().getBytesWritten())
                .setCpuTime(input.getProcessMetrics().getCpuTime())
                .setProcTime(input.getProcessMetrics().getProcTime())
                .setVmem(input.getProcessMetrics().getVirtualSize())
                .build();
    }

    /**
     * Copies every field of the given metric and replaces only ccnt, with the value
     * Utils.getCopyCcnt derives from the original ccnt, copyFactor and the copy index i.
     */
    private ProcessMetricSnapshot.ProcessMetric getCopyMetrics(int i,
                                                               ProcessMetricSnapshot.ProcessMetric metrics) {
        return ProcessMetricSnapshot.ProcessMetric.newBuilder(metrics)
                .setCcnt(Utils.getCopyCcnt(metrics.getCcnt(), copyFactor, i))
                .build();
    }
}

/*
 * Turns the three counter services into one LoadRatioInfo snapshot: the incoming total, the
 * outgoing messages processed since the previous call, the out counter's extended value, and
 * per-key maps for in, out and failed. get() is stateful, because each call stores the current
 * outgoing total as the baseline for the next one.
 */
package io.arenadata.adcc.agent.provider;

import io.arenadata.adcc.common.dto.LoadRatioInfo;
import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.service.ExtendedCounterService;

import java.util.function.Function;
import java.util.stream.Collectors;

public class LoadRatioProvider {

    private final CounterService<String> inCounterService;
    private final ExtendedCounterService<String, Long> outCounterService;
    private final CounterService<String> failedCounterService;

    /**
     * Outgoing total seen by the previous get(); it starts at 0, so the first call reports the
     * whole total.
     */
    private long lastProcessedMessages;

    public LoadRatioProvider(
            CounterService<String> inCounterService,
            ExtendedCounterService<String, Long> outCounterService,
            CounterService<String> failedCounterService
    ) {
        this.inCounterService = inCounterService;
        this.outCounterService = outCounterService;
        this.failedCounterService = failedCounterService;
    }

    public LoadRatioInfo get() {
        // Summed once and used both for the delta and for the new baseline, so the two agree.
        // Example: a baseline of 100 and a current total of 130 report 30 and store 130.
        long outTotal = outCounterService.getKeys().stream().mapToLong(outCounterService::get).sum();
        LoadRatioInfo result = new LoadRatioInfo(
                inCounterService.getKeys().stream().mapToLong(inCounterService::get).sum(),
                outTotal - lastProcessedMessages,
                outCounterService.getExtendedValue(),
                inCounterService.getKeys().stream()
                        .collect(Collectors.toMap(Function.identity(), inCounterService::get)),
                outCounterService.getKeys().stream()
                        .collect(Collectors.toMap(Function.identity(), outCounterService::get)),
                failedCounterService.getKeys().stream()
                        .collect(Collectors.toMap(Function.identity(), failedCounterService::get))
        );
        lastProcessedMessages = outTotal;
        return result;
    }

}

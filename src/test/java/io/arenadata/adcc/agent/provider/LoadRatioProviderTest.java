/*
 * Checks LoadRatioProvider, which reads received, sent and failed counters, and the metadata map
 * LoadRatioInfoMapper builds from its result. Each get moves the provider's baseline for sent
 * messages forward, so calling it changes what the next call reports.
 */
package io.arenadata.adcc.agent.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.arenadata.adcc.common.mapper.LoadRatioInfoMapper;
import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.service.ExtendedCounterService;
import io.arenadata.adcc.common.service.impl.CounterServiceLastAtImpl;
import io.arenadata.adcc.common.service.impl.StringCounterServiceImpl;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LoadRatioProviderTest {

    private final CounterService<String> in = new StringCounterServiceImpl();
    private final ExtendedCounterService<String, Long> out = new CounterServiceLastAtImpl<>();
    private final CounterService<String> failed = new StringCounterServiceImpl();
    private final LoadRatioProvider provider = new LoadRatioProvider(in, out, failed);

    @Test
    void metadataHoldsCountsPerMessageAndSendRate() {
        in.add("Query", 5);
        out.add("Query", 4);
        out.inc("Plan");
        failed.inc("Query");

        // The 2 is the divisor behind outRate: 5 sent messages (4 Query and 1 Plan) over 2 gives
        // "2.50".
        Map<String, String> metadata = LoadRatioInfoMapper.getInstanceMetadata(provider.get(), 2);

        assertEquals("5", metadata.get("inTotal"));
        assertEquals("2.50", metadata.get("outRate"));
        assertEquals("Query=5", metadata.get("inMessages"));
        // Entries are listed by name, so Plan comes before Query.
        assertEquals("Plan=1,Query=4", metadata.get("outMessages"));
        assertEquals("Query=1", metadata.get("failedMessages"));
        // lastOutAt is the sent counter's extended value, written as a string.
        assertEquals(String.valueOf(out.getExtendedValue()), metadata.get("lastOutAt"));
    }

    @Test
    void sentCountsOnlyWhatWasSentSinceThePreviousCall() {
        out.add("Query", 5);
        // First call: everything sent so far, 5.
        assertEquals(5, provider.get().getSent());

        out.add("Query", 2);
        out.inc("Plan");
        // 2 Query plus 1 Plan since the previous call gives 3; with nothing sent since, the next
        // call gives 0.
        assertEquals(3, provider.get().getSent());
        assertEquals(0, provider.get().getSent());
    }
}

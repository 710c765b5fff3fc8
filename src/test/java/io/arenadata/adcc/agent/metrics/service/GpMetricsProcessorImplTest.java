/*
 * Checks how GpMetricsProcessorImpl reads session (con), segment (seg) and command (cmd) numbers
 * from a process title into GpMetrics. A missing segment gives -1, and a line that does not match
 * or has a number that does not parse gives -1 in all three.
 */
package io.arenadata.adcc.agent.metrics.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.arenadata.adcc.agent.metrics.model.GpMetrics;

import org.junit.jupiter.api.Test;

class GpMetricsProcessorImplTest {
    private final GpMetricsProcessorImpl processor = new GpMetricsProcessorImpl();

    @Test
    void parsesSessionSegmentAndCommand() {
        assertEquals(new GpMetrics(12, 3, 7), processor.process("postgres: 5432, user db con12 seg3 cmd7 idle"));
    }

    @Test
    void segmentlessLineGivesSegmentMinusOne() {
        assertEquals(new GpMetrics(12, -1, 7), processor.process("postgres: 5432, user db con12 cmd7 idle"));
    }

    @Test
    void nonMatchingLineIsUngrouped() {
        assertEquals(new GpMetrics(-1, -1, -1), processor.process("postgres: 5432, checkpointer"));
    }

    @Test
    void unparseableNumberIsUngrouped() {
        // 99999999999 is larger than the int maximum of 2147483647, so even the valid seg and cmd
        // parts are dropped.
        assertEquals(new GpMetrics(-1, -1, -1),
                processor.process("postgres: 5432, user db con99999999999 seg3 cmd7 idle"));
    }
}

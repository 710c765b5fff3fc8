/*
 * Turns a process command line into a GpMetrics holding session, segment and command ids. The
 * regex takes the number after "con", an optional segment token and the number after "cmd". A line
 * that does not match, or a number that does not parse, gives the ungrouped value (-1, -1, -1).
 */
package io.arenadata.adcc.agent.metrics.service;

import io.arenadata.adcc.agent.metrics.GpMetricsProcessor;
import io.arenadata.adcc.agent.metrics.model.GpMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpMetricsProcessorImpl implements GpMetricsProcessor {
    private static final Logger logger = LoggerFactory.getLogger(GpMetricsProcessorImpl.class);
    /**
     * Group 2 is a character class, so it matches any run of s, e, g, digits and plus, possibly
     * empty, and a whitespace must follow the cmd digits; "postgres: con12 seg3 cmd7 idle" gives
     * groups 12, seg3 and 7.
     */
    private static final Pattern GP_METRICS_PATTERN = Pattern.compile(".*con(\\d+)\\s([seg\\d+]*)\\s*cmd(\\d+)\\s.*");

    @Override
    public GpMetrics process(String cmd) {
        final Matcher matcher = GP_METRICS_PATTERN.matcher(cmd);
        if (matcher.find()) {
            return createMetrics(matcher);
        }
        return createUngroupedMetrics();
    }

    private GpMetrics createMetrics(Matcher matcher) {
        try {
            int sessionId = Integer.parseInt(matcher.group(1));
            String segIdValue = matcher.group(2);
            // An empty token means no segment and gives -1; otherwise the first three characters
            // are dropped, so "seg3" gives 3.
            int segmentId = segIdValue.isEmpty() ? -1 : Integer.parseInt(segIdValue.substring(3));
            int commandId = Integer.parseInt(matcher.group(3));
            return new GpMetrics(sessionId, segmentId, commandId);
        } catch (NumberFormatException e) {
            logger.error("Unable to get gp metrics from command line", e);
            return createUngroupedMetrics();
        }
    }

    private GpMetrics createUngroupedMetrics() {
        return new GpMetrics(-1, -1, -1);
    }
}

/*
 * Immutable snapshot of the agent's message counts, which LoadRatioInfoMapper turns into instance
 * metadata.
 */
package io.arenadata.adcc.common.dto;

import java.util.Map;

/**
 * Counts of the agent's messages: received in total, sent since the previous snapshot, the time
 * of the last send in epoch ms, and the totals per message name.
 */
public class LoadRatioInfo {

    private final long inTotal;
    /**
     * Divided by the update period in LoadRatioInfoMapper to give the out rate.
     */
    private final long sent;
    /**
     * Boxed, so it may be null; the mapper then writes the text null.
     */
    private final Long lastOutAt;
    private final Map<String, Long> inMessages;
    /**
     * The maps are stored as given, not copied, so later changes by the caller show through the
     * getters.
     */
    private final Map<String, Long> outMessages;
    private final Map<String, Long> failedMessages;

    public LoadRatioInfo(long inTotal, long sent, Long lastOutAt, Map<String, Long> inMessages,
                         Map<String, Long> outMessages, Map<String, Long> failedMessages) {
        this.inTotal = inTotal;
        this.sent = sent;
        this.lastOutAt = lastOutAt;
        this.inMessages = inMessages;
        this.outMessages = outMessages;
        this.failedMessages = failedMessages;
    }

    public long getInTotal() {
        return inTotal;
    }

    public long getSent() {
        return sent;
    }

    public Long getLastOutAt() {
        return lastOutAt;
    }

    public Map<String, Long> getInMessages() {
        return inMessages;
    }

    public Map<String, Long> getOutMessages() {
        return outMessages;
    }

    public Map<String, Long> getFailedMessages() {
        return failedMessages;
    }
}

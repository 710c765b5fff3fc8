/*
 * Turns a LoadRatioInfo snapshot into a string map of instance metadata, one entry for each
 * InstanceMetadataType except GP_ROLE, with counts as decimal text and the per-message maps as
 * sorted name=count lists.
 */
package io.arenadata.adcc.common.mapper;

import io.arenadata.adcc.common.dto.LoadRatioInfo;
import io.arenadata.adcc.common.model.instance.InstanceMetadataType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class LoadRatioInfoMapper {

    private LoadRatioInfoMapper() {
    }

    /**
     * delaySeconds is the period that info.getSent() covers and must be positive. Per-message
     * counts are written sorted by name, e.g. "Plan=1,Query=3". The map is mutable so callers can
     * add keys.
     */
    public static Map<String, String> getInstanceMetadata(LoadRatioInfo info, int delaySeconds) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(InstanceMetadataType.IN_TOTAL.getValue(), String.valueOf(info.getInTotal()));
        // Example: 150 sent over a 30-second period gives 150 / 30 = 5.00; Locale.ROOT keeps the
        // dot as decimal separator whatever the default locale, and a delaySeconds of 0 gives
        // Infinity or NaN instead of an exception.
        metadata.put(InstanceMetadataType.OUT_RATE.getValue(),
                String.format(Locale.ROOT, "%.2f", (double) info.getSent() / delaySeconds));
        metadata.put(InstanceMetadataType.LAST_OUT_AT.getValue(), String.valueOf(info.getLastOutAt()));
        metadata.put(InstanceMetadataType.IN_MESSAGES.getValue(), toString(info.getInMessages()));
        metadata.put(InstanceMetadataType.OUT_MESSAGES.getValue(), toString(info.getOutMessages()));
        metadata.put(InstanceMetadataType.FAILED_MESSAGES.getValue(), toString(info.getFailedMessages()));
        return metadata;
    }

    private static String toString(Map<String, Long> counts) {
        // Sorting by key keeps the text the same across calls whatever the map's order; an empty
        // map gives an empty string.
        return counts.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(","));
    }
}

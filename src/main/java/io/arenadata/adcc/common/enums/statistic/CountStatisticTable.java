/*
 * Maps each count statistic granularity, seconds, minutes or hours, to its table name string,
 * returned by getValue.
 */
package io.arenadata.adcc.common.enums.statistic;

public enum CountStatisticTable {
    SECONDS_TABLE("count_statistic"),
    MINUTES_TABLE("count_statistic_m"),
    HOURS_TABLE("count_statistic_h");

    private final String value;

    CountStatisticTable(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Maps each host statistic granularity, seconds, minutes or hours, to its table name string,
 * returned by getValue.
 */
package io.arenadata.adcc.common.enums.statistic;

public enum HostStatisticTable {
    SECONDS_TABLE("host_statistic"),
    MINUTES_TABLE("host_statistic_m"),
    HOURS_TABLE("host_statistic_h");

    private final String value;

    HostStatisticTable(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

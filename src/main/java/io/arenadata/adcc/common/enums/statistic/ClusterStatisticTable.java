/*
 * Maps each cluster statistic granularity, seconds, minutes or hours, to its table name string,
 * returned by getValue.
 */
package io.arenadata.adcc.common.enums.statistic;

public enum ClusterStatisticTable {
    SECONDS_TABLE("cluster_statistic"),
    MINUTES_TABLE("cluster_statistic_m"),
    HOURS_TABLE("cluster_statistic_h");

    private final String value;

    ClusterStatisticTable(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

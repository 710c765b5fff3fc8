/*
 * Two shared int constants for system-metrics buckets; the bucket size is five seconds.
 */
package io.arenadata.adcc.common;

public interface CommonConstants {
    int SYSTEM_METRICS_BUCKET_SIZE_SEC = 5;
    int SYSTEM_METRICS_BUCKET_SAFE_RANGE = 2;
}

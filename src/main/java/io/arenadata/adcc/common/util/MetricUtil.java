/*
 * Converts a date to a bucket id, epoch seconds rounded down to a bucket multiple, and back to an
 * SQL timestamp, and computes a skew ratio.
 */
package io.arenadata.adcc.common.util;

import io.arenadata.adcc.common.CommonConfiguration;
import io.arenadata.adcc.common.CommonConstants;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public class MetricUtil {
    private MetricUtil() {
    }

    public static long toBucketId(LocalDateTime date, int bucketSize) {
        long t = date.toEpochSecond(CommonConfiguration.ZONE_OFFSET);
        // Rounds down to the bucket start, e.g. t=17, bucketSize=5 gives 15; a bucketSize of zero
        // throws ArithmeticException.
        return t - t % bucketSize;
    }

    // Default bucket size is 5 seconds
    public static long toBucketId(LocalDateTime date) {
        long t = date.toEpochSecond(CommonConfiguration.ZONE_OFFSET);
        return t - t % CommonConstants.SYSTEM_METRICS_BUCKET_SIZE_SEC;
    }

    public static Timestamp toDate(long bucketId) {
        return Timestamp.valueOf(LocalDateTime.ofEpochSecond(bucketId, 0, CommonConfiguration.ZONE_OFFSET));
    }

    public static double calcSkew(double avgValue, double maxValue) {
        // Zero in either value yields 0 and avoids dividing by zero; e.g. avg 3, max 4 gives 0.25.
        if (avgValue == 0 || maxValue == 0)
            return 0;
        else
            return 1 - avgValue / maxValue;
    }
}

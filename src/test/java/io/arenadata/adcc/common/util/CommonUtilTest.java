/*
 * Checks the bucket, date, skew and label helpers of MetricUtil and QueryUtils against fixed
 * numbers.
 */
package io.arenadata.adcc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class CommonUtilTest {

    @Test
    void bucketsDatesSkewAndLabels() {
        LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 17);
        long seconds = time.toEpochSecond(ZoneOffset.UTC);

        // 03:04:17 falls in the default bucket that starts at 03:04:15, 2 s earlier; with a size
        // of 60 the bucket starts at 03:04:00, 17 s earlier.
        assertEquals(seconds - 2, MetricUtil.toBucketId(time));
        assertEquals(seconds - 17, MetricUtil.toBucketId(time, 60));
        assertEquals(Timestamp.valueOf(LocalDateTime.of(2024, 1, 2, 3, 4, 15)), MetricUtil.toDate(seconds - 2));
        // A first argument of 2 against 8 gives a skew of 0.75, and a first argument of 0 gives 0.
        assertEquals(0.75, MetricUtil.calcSkew(2, 8));
        assertEquals(0, MetricUtil.calcSkew(0, 8));
        assertEquals("1-2-3", QueryUtils.getLabel(1, 2, 3));
        assertEquals("1-2-3-4", QueryUtils.getLabel(1, 2, 3, 4));
        // The lock label replaces the last part of a four-part label with X.
        assertEquals("1-2-3-X", QueryUtils.getLockLabel("1-2-3-4"));
    }
}

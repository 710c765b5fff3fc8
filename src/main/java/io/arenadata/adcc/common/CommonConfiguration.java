/*
 * Fixes UTC as the one zone offset and the system clock that times are taken from, so timestamps
 * do not depend on the host's zone.
 */
package io.arenadata.adcc.common;

import java.time.Clock;
import java.time.ZoneOffset;

/**
 * The clock and offset that all dates are taken in: UTC.
 */
public final class CommonConfiguration {
    public static final ZoneOffset ZONE_OFFSET = ZoneOffset.UTC;
    public static final Clock SYSTEM_CLOCK = Clock.system(ZONE_OFFSET);

    private CommonConfiguration() {
    }
}

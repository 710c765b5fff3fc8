/*
 * Derives a counter key from the simple name of a message's runtime class, so a Query.QueryStatus
 * counts under QueryStatus.
 */
package io.arenadata.adcc.common.util;

/**
 * Counter keys of the messages that the agent counts for its Eureka metadata.
 */
public final class EurekaUtils {
    private EurekaUtils() {
    }

    public static String getMessageName(Object message) {
        return message.getClass().getSimpleName();
    }
}

/*
 * Holds the set of query statuses after which a query is over, as an EnumSet so membership checks
 * are cheap.
 */
package io.arenadata.adcc.agent.utils;

import ADBCC.agent.Query;

import java.util.EnumSet;
import java.util.Set;

/**
 * Holds only constants; the private constructor keeps it from being instantiated.
 */
public final class QueryConstants {

    /**
     * The statuses that end a query.
     */
    public static final Set<Query.QueryStatus.Status> FINISHED_STATUSES = EnumSet.of(
            Query.QueryStatus.Status.DONE,
            Query.QueryStatus.Status.ERROR,
            Query.QueryStatus.Status.CANCELLED,
            Query.QueryStatus.Status.ENDED);

    private QueryConstants() {
    }
}

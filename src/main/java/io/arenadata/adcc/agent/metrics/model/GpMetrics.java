/*
 * Immutable value holding the session id, segment id and ccnt of one entry, compared and hashed by
 * all three fields.
 */
package io.arenadata.adcc.agent.metrics.model;

import java.util.Objects;

/**
 * GP metrics model
 * Contains only GP specific values
 */
public class GpMetrics {
    private final int sessionId;
    private final int segmentId;
    private final int ccnt;

    public GpMetrics(int sessionId,
                     int segmentId,
                     int ccnt) {
        this.sessionId = sessionId;
        this.segmentId = segmentId;
        this.ccnt = ccnt;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public int getCcnt() {
        return ccnt;
    }

    /**
     * Objects.equals boxes the int fields before comparing. Two instances are equal only when
     * session, segment and ccnt all match, and hashCode uses the same three fields, so equal
     * values land in the same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GpMetrics gpMetrics = (GpMetrics) o;
        return Objects.equals(sessionId, gpMetrics.sessionId) &&
                Objects.equals(segmentId, gpMetrics.segmentId) &&
                Objects.equals(ccnt, gpMetrics.ccnt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, segmentId, ccnt);
    }

    @Override
    public String toString() {
        return "GpMetrics{" +
                "sessionId=" + sessionId +
                ", segmentId=" + segmentId +
                ", ccnt=" + ccnt +
                '}';
    }
}

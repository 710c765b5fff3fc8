/*
 * Immutable pair of a numeric start value and a label. CacheFactory uses it as the value type of
 * the temporary query and transaction caches, keyed by integer.
 */
package io.arenadata.adcc.agent.dto;

public class SessionDto {
    private final long start;
    private final String label;

    public SessionDto(long start, String label) {
        this.start = start;
        this.label = label;
    }

    public long getStart() {
        return start;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "QuerySessionKey{" +
                "start=" + start +
                ", label='" + label + '\'' +
                '}';
    }
}

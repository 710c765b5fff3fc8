/*
 * Builds hyphen-joined query labels from numeric ids and derives a lock label from one.
 */
package io.arenadata.adcc.common.util;

public class QueryUtils {
    private QueryUtils() {
    }

    public static String getLabel(int tmId, int ssId, int ccnt, int cluster) {
        return tmId + "-" + ssId + "-" + ccnt + "-" + cluster;
    }

    public static String getLabel(int tmId, int ssId, int ccnt) {
        return tmId + "-" + ssId + "-" + ccnt;
    }

    // Replaces the last label segment with "X"
    public static String getLockLabel(String queryLabel) {
        // E.g. "1-2-3-4" becomes "1-2-3-X"; a label with no hyphen makes lastIndexOf return -1, so
        // substring throws.
        return queryLabel.substring(0, queryLabel.lastIndexOf("-")) + "-X";
    }
}

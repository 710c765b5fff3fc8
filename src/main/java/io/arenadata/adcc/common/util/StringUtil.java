/*
 * Hashes a string without regard to case by lowercasing it with Locale.ROOT first, so the result
 * does not depend on the default locale.
 */
package io.arenadata.adcc.common.util;

import java.util.Locale;

public final class StringUtil {
    private StringUtil() {
    }

    public static int getHashcodeFromLowerCaseString(String value) {
        return value.toLowerCase(Locale.ROOT).hashCode();
    }
}

/*
 * Enumerates schema names, each paired with a string equal to its constant name.
 */
package io.arenadata.adcc.common.enums;

public enum SchemaName {
    QUERY_HISTORY("QUERY_HISTORY"),
    QUERY_MONITOR("QUERY_MONITOR"),
    TRANSACTION_HISTORY("TRANSACTION_HISTORY"),
    TRANSACTION_MONITOR("TRANSACTION_MONITOR"),
    TRANSACTION_COMMANDS("TRANSACTION_COMMANDS"),
    RESOURCE_GROUP_COMMANDS("RESOURCE_GROUP_COMMANDS"),
    SESSION_MONITOR("SESSION_MONITOR");

    private final String name;

    SchemaName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored string, not name(); the two match today, but renaming a constant alone
     * would leave this string unchanged.
     */
    public String getName() {
        return name;
    }

}

/*
 * Describes the columns of the session monitor table. Each constant carries a field name, a
 * display label, sortable and required flags, and a ColumnType, returned through the Column
 * getters. Unlike the query and transaction column enums, toString returns the field name instead
 * of the constant name, so string conversion yields values such as "sessionId".
 */
package io.arenadata.adcc.common.enums.columns.session;

import io.arenadata.adcc.common.enums.columns.Column;
import io.arenadata.adcc.common.enums.columns.ColumnType;

import static io.arenadata.adcc.common.enums.columns.ColumnType.*;

public enum SessionMonitorColumn implements Column {
    SESSION_ID("sessionId", "Session ID", true, true, ID),
    USERNAME("username", "Username", true, true, TEXT),
    DATABASE("database", "Database", true, true, TEXT),
    STATE("state", "State", true, true, TEXT),
    APPLICATION_NAME("applicationName", "Application name", true, true, TEXT),
    START_TIME("sessionStart", "Start time", true, true, TIMESTAMP),
    IDLE_TIME("idleTime", "Idle time", true, true, DURATION),
    COMMAND_TEXT("queryText", "Command text", true, true, BIG_TEXT),
    /**
     * The only column here that is not sortable, and the only one of type ACTION.
     */
    ACTION_BUTTONS("action", "Action", false, true, ACTION);

    private final String name;
    private final String label;
    private final boolean sortable;
    private final boolean required;
    private final ColumnType type;

    /**
     * Overrides the default enum string, so concatenation or logging gives "idleTime" rather than
     * "IDLE_TIME"; valueOf still expects the constant name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public ColumnType getType() {
        return type;
    }

    SessionMonitorColumn(String name, String label, boolean sortable, boolean required, ColumnType type) {
        this.name = name;
        this.label = label;
        this.sortable = sortable;
        this.required = required;
        this.type = type;
    }
}

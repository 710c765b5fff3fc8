/*
 * Describes the columns shared by query tables. Each constant holds a field name, a display label,
 * sortable and required flags, and a ColumnType, all exposed through the Column getters. The
 * values are final and set by the constructor, so the getters return them unchanged.
 */
package io.arenadata.adcc.common.enums.columns.query;

import io.arenadata.adcc.common.enums.columns.Column;
import io.arenadata.adcc.common.enums.columns.ColumnType;

import static io.arenadata.adcc.common.enums.columns.ColumnType.*;

public enum QueryCommonColumn implements Column {
    /**
     * The field name is "label" while the display label is "Command ID"; lookups through getName
     * must use "label".
     */
    QUERY_ID("label", "Command ID", true, true, ID),
    QUERY_TEXT("queryText", "Command text", true, true, BIG_TEXT),
    SQL_ID("sqlId", "SQL ID", true, true, INT),
    USERNAME("username", "Username", true, true, TEXT),
    STATUS("status", "Status", true, true, TEXT),
    DATABASE("database", "Database", true, true, TEXT),
    RESOURCE_GROUP("resourceGroup", "Resource group", true, true, TEXT),
    CLUSTER("cluster", "Cluster", true, true, IDENTIFIABLE_NAME),
    /**
     * The only column here that is not sortable, though it is still required. Its field name is
     * "planner" even though the constant is PLANER.
     */
    PLANER("planner", "Planner", false, true, TEXT),
    SUBMITTED("submitted", "Submitted", true, true, TIMESTAMP);

    private final String name;
    private final String label;
    private final boolean sortable;
    private final boolean required;
    private final ColumnType type;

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

    QueryCommonColumn(String name, String label, boolean sortable, boolean required, ColumnType type) {
        this.name = name;
        this.label = label;
        this.sortable = sortable;
        this.required = required;
        this.type = type;
    }
}

/*
 * Describes the columns shared by transaction tables. Each constant holds a field name, a display
 * label, sortable and required flags, and a ColumnType, all returned unchanged by the Column
 * getters. Every column here is both sortable and required.
 */
package io.arenadata.adcc.common.enums.columns.transaction;

import io.arenadata.adcc.common.enums.columns.Column;
import io.arenadata.adcc.common.enums.columns.ColumnType;

import static io.arenadata.adcc.common.enums.columns.ColumnType.*;

public enum TransactionCommonColumn implements Column {
    TRANSACTION_ID("transactionId", "Transaction ID", true, true, ID),
    STATUS("status", "Status", true, true, TEXT),
    /**
     * Typed TEXT, while the query column with the same field name "cluster" uses
     * IDENTIFIABLE_NAME, so the two report different types for one name.
     */
    CLUSTER("cluster", "Cluster", true, true, TEXT),
    DATABASE("database", "Database", true, true, TEXT),
    RESOURCE_GROUP("resourceGroup", "Resource group", true, true, TEXT),
    USERNAME("username", "Username", true, true, TEXT),
    /**
     * The field name is "startTime" even though the constant is STARTED; getName returns
     * "startTime".
     */
    STARTED("startTime", "Started", true, true, TIMESTAMP);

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

    TransactionCommonColumn(String name, String label, boolean sortable, boolean required, ColumnType type) {
        this.name = name;
        this.label = label;
        this.sortable = sortable;
        this.required = required;
        this.type = type;
    }
}

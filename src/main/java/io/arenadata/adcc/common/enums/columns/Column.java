package io.arenadata.adcc.common.enums.columns;

/**
 * A column of a monitoring table: its key, display label, flags and value kind.
 */
public interface Column {
    String getName();

    String getLabel();

    boolean isSortable();

    boolean isRequired();

    ColumnType getType();
}

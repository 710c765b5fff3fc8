/*
 * Lists thirteen value kinds for table columns; each Column constant reports one through getType.
 */
package io.arenadata.adcc.common.enums.columns;

public enum ColumnType {
    ID,
    TEXT,
    BIG_TEXT,
    DATE,
    TIMESTAMP,
    DURATION,
    INT,
    NUMBER,
    MEMORY,
    MEMORY_PER_SEC,
    IDENTIFIABLE_NAME,
    PERCENT,
    ACTION,
}

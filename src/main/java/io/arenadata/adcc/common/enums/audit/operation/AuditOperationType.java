package io.arenadata.adcc.common.enums.audit.operation;

/**
 * The actions that AuditObjectOperation pairs with an object.
 */
public enum AuditOperationType {
    CREATE,
    UPDATE,
    DELETE,
    ARCHIVE,
    ACTIVATE,
    CANCEL,
    TERMINATE,
    RESOURCE_GROUP_CHANGE
}

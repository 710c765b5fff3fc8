/*
 * Pairs each auditable operation with the object type it acts on and the kind of operation, so one
 * constant carries both parts of an audit event. The two values are set once by the constructor
 * and read back through getObjectType and getOperationType; nothing else is stored. Each object
 * type has only the operations listed here; for example, JOB has UPDATE alone and SESSION has
 * TERMINATE alone.
 */
package io.arenadata.adcc.common.enums.audit.operation;

public enum AuditObjectOperation {
    CLUSTER_CREATE(AuditOperationObjectType.CLUSTER, AuditOperationType.CREATE),
    CLUSTER_UPDATE(AuditOperationObjectType.CLUSTER, AuditOperationType.UPDATE),
    CLUSTER_DELETE(AuditOperationObjectType.CLUSTER, AuditOperationType.DELETE),
    CLUSTER_ARCHIVE(AuditOperationObjectType.CLUSTER, AuditOperationType.ARCHIVE),
    CLUSTER_ACTIVATE(AuditOperationObjectType.CLUSTER, AuditOperationType.ACTIVATE),

    JOB_UPDATE(AuditOperationObjectType.JOB, AuditOperationType.UPDATE),

    LDAP_MAPPING_CREATE(AuditOperationObjectType.LDAP_MAPPING, AuditOperationType.CREATE),
    LDAP_MAPPING_UPDATE(AuditOperationObjectType.LDAP_MAPPING, AuditOperationType.UPDATE),
    LDAP_MAPPING_DELETE(AuditOperationObjectType.LDAP_MAPPING, AuditOperationType.DELETE),

    RESOURCE_GROUP_UPDATE(AuditOperationObjectType.RESOURCE_GROUP, AuditOperationType.UPDATE),

    TRANSACTION_CANCEL(AuditOperationObjectType.TRANSACTION, AuditOperationType.CANCEL),
    TRANSACTION_TERMINATE(AuditOperationObjectType.TRANSACTION, AuditOperationType.TERMINATE),
    /**
     * The only constant using RESOURCE_GROUP_CHANGE; its object type is TRANSACTION, not
     * RESOURCE_GROUP, so filtering by object type groups it with cancel and terminate.
     */
    TRANSACTION_RESOURCE_GROUP_CHANGE(AuditOperationObjectType.TRANSACTION, AuditOperationType.RESOURCE_GROUP_CHANGE),

    USER_CREATE(AuditOperationObjectType.USER, AuditOperationType.CREATE),
    USER_UPDATE(AuditOperationObjectType.USER, AuditOperationType.UPDATE),
    USER_DELETE(AuditOperationObjectType.USER, AuditOperationType.DELETE),

    USER_FORBIDDEN_DB_CREATE(AuditOperationObjectType.USER_FORBIDDEN_DB, AuditOperationType.CREATE),
    USER_FORBIDDEN_DB_UPDATE(AuditOperationObjectType.USER_FORBIDDEN_DB, AuditOperationType.UPDATE),
    USER_FORBIDDEN_DB_DELETE(AuditOperationObjectType.USER_FORBIDDEN_DB, AuditOperationType.DELETE),

    SYSTEM_SETTINGS_UPDATE(AuditOperationObjectType.SYSTEM_SETTINGS, AuditOperationType.UPDATE),

    /**
     * SESSION_TERMINATE and TRANSACTION_TERMINATE share the TERMINATE operation type, so only the
     * object type tells them apart.
     */
    SESSION_TERMINATE(AuditOperationObjectType.SESSION, AuditOperationType.TERMINATE),

    SYSTEM_USER_CREATE(AuditOperationObjectType.SYSTEM_USER, AuditOperationType.CREATE),
    SYSTEM_USER_UPDATE(AuditOperationObjectType.SYSTEM_USER, AuditOperationType.UPDATE);

    /**
     * Final and assigned only in the constructor, so both getters always return the values given
     * in the constant's declaration.
     */
    private final AuditOperationObjectType objectType;
    private final AuditOperationType operationType;

    public AuditOperationObjectType getObjectType() {
        return objectType;
    }

    public AuditOperationType getOperationType() {
        return operationType;
    }

    AuditObjectOperation(AuditOperationObjectType objectType, AuditOperationType operationType) {
        this.objectType = objectType;
        this.operationType = operationType;
    }
}

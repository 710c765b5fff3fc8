/*
 * Lists the ten kinds of object an audited operation can act on; AuditObjectOperation pairs them
 * with operation types.
 */
package io.arenadata.adcc.common.enums.audit.operation;

public enum AuditOperationObjectType {
    CLUSTER,
    JOB,
    LDAP_MAPPING,
    RESOURCE_GROUP,
    TRANSACTION,
    USER,
    USER_FORBIDDEN_DB,
    SYSTEM_SETTINGS,
    SESSION,
    SYSTEM_USER
}

/*
 * Lists the three authentication audit actions: sign-in, logout and session expiry.
 */
package io.arenadata.adcc.common.enums.audit.auth;

public enum AuditAuthActionType {
    AUTH, LOGOUT, SESSION_EXPIRED
}

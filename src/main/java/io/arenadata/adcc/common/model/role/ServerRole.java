/*
 * Enumerates the two server roles the registry tells apart.
 */
package io.arenadata.adcc.common.model.role;

/**
 * Roles of the backend servers, matched by name to the role strings of the registry.
 */
public enum ServerRole {
    QUERY,
    SYSTEM
}

/*
 * Holds TLS settings, with the client authentication mode as Netty's ClientAuth type. ssl.enabled
 * is read first and defaults to false. Only when it is true are the key store, trust store, client
 * auth mode and protocol read. Otherwise every other field stays null.
 */
package io.arenadata.adcc.agent.properties;

import io.arenadata.adcc.agent.utils.PropertyService;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;

public class SslProperties {
    /**
     * Field initializers run before the constructor body, which is why the constructor can branch
     * on enabled.
     */
    private final boolean enabled = PropertyService.getProperty("ssl.enabled", false);
    private final String keyStorePath;
    private final String keyStoreType;
    private final String keyStorePassword;
    private final String trustStorePath;
    private final String trustStoreType;
    private final String trustStorePassword;
    private final ClientAuth clientAuth;
    private final String protocol;

    public SslProperties() {
        if (enabled) {
            keyStorePath = PropertyService.getProperty("ssl.key-store-path");
            keyStoreType = PropertyService.getProperty("ssl.key-store-type");
            keyStorePassword = PropertyService.getProperty("ssl.key-store-password");
            trustStorePath = PropertyService.getProperty("ssl.trust-store-path");
            trustStoreType = PropertyService.getProperty("ssl.trust-store-type");
            trustStorePassword = PropertyService.getProperty("ssl.trust-store-password");
            // The value is upper-cased before valueOf, so "require" maps to REQUIRE; a name that
            // is not a ClientAuth constant throws IllegalArgumentException.
            clientAuth = ClientAuth.valueOf(PropertyService.getProperty("ssl.client-auth").toUpperCase());
            // TLSv1.3 is used when ssl.protocol is not set.
            protocol = PropertyService.getProperty("ssl.protocol", "TLSv1.3");
        } else {
            // Every final field must be assigned on each path, so the disabled branch sets them
            // all to null; callers should check isEnabled before using the other getters.
            keyStorePath = null;
            keyStoreType = null;
            keyStorePassword = null;
            trustStorePath = null;
            trustStoreType = null;
            trustStorePassword = null;
            clientAuth = null;
            protocol = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public ClientAuth getClientAuth() {
        return clientAuth;
    }

    public String getProtocol() {
        return protocol;
    }
}

/*
 * Builds key and trust manager factories for TLS from store files with the platform's default
 * algorithms. Both go through loadKeyStore, which opens the file, loads it with the password and
 * closes the stream.
 */
package io.arenadata.adcc.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loads key and trust stores (JKS, PKCS12) from files into the factories that TLS contexts take.
 */
public final class SslUtils {
    private SslUtils() {
    }

    public static KeyManagerFactory getKeyManagerFactory(String type, String path, String password) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // One password unlocks the store and its private keys, so a key with a different password
        // makes init throw.
        factory.init(loadKeyStore(type, path, password), password.toCharArray());
        return factory;
    }

    public static TrustManagerFactory getTrustManagerFactory(String type, String path, String password) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A trust store needs only the store password, used when loading.
        factory.init(loadKeyStore(type, path, password));
        return factory;
    }

    private static KeyStore loadKeyStore(String type, String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream input = new FileInputStream(path)) {
            // type names the format, e.g. JKS or PKCS12; a wrong type, path or password throws,
            // and try-with-resources still closes the stream. A null password throws
            // NullPointerException at toCharArray.
            keyStore.load(input, password.toCharArray());
        }
        return keyStore;
    }
}

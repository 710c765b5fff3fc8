/*
 * Builds the cache2k caches used to track queries and transactions. Each cache takes its capacity
 * and expiry from PropertyService, with fixed defaults. The temporary query and transaction caches
 * map integer keys to SessionDto and take their expiry from the caller. The active and session
 * caches read their expiry from properties, defaulting to 3600 seconds. The active-query method
 * returns an unbuilt builder, so the caller can add settings before calling build.
 */
package io.arenadata.adcc.agent.factory;

import io.arenadata.adcc.agent.dto.SessionDto;
import io.arenadata.adcc.agent.utils.PropertyService;

import java.util.concurrent.TimeUnit;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

public class CacheFactory {
    public Cache2kBuilder<String, Long> getActiveQueriesCacheBuilder() {
        // The empty anonymous subclass lets cache2k read the String and Long type arguments at
        // runtime, which type erasure would otherwise lose.
        return new Cache2kBuilder<String, Long>() {}
                .name("activeQueryIdCache")
                .entryCapacity(PropertyService.getProperty("activeQueryIdCache.size", 10000))
                .expireAfterWrite(PropertyService.getProperty("activeQueryIdCache.expireAfterWriteSeconds", 3600), TimeUnit.SECONDS);
    }

    public Cache<Integer, SessionDto> getTempQueriesCache(long tempExpirationTimeout) {
        // Capacity defaults to one million entries here, a hundred times the active caches'
        // default. Expiry is counted in seconds from the last write to an entry.
        return new Cache2kBuilder<Integer, SessionDto>() {}
                .name("tempQueryIdCache")
                .entryCapacity(PropertyService.getProperty("tempQueryIdCache.size", 1000000))
                .expireAfterWrite(tempExpirationTimeout, TimeUnit.SECONDS)
                .build();
    }

    public Cache<Integer, SessionDto> getTempTransactionCache(long tempExpirationTimeout) {
        return new Cache2kBuilder<Integer, SessionDto>() {}
                .name("tempTransactionIdCache")
                .entryCapacity(PropertyService.getProperty("tempTransactionIdCache.size", 1000000))
                .expireAfterWrite(tempExpirationTimeout, TimeUnit.SECONDS)
                .build();
    }

    public Cache<String, Long> getActiveTransactionCache() {
        return new Cache2kBuilder<String, Long>() {}
                .name("activeTransactionCache")
                .entryCapacity(PropertyService.getProperty("activeTransactionCache.size", 10000))
                .expireAfterWrite(PropertyService.getProperty("activeTransactionCache.expireAfterWriteSeconds", 3600), TimeUnit.SECONDS)
                .build();
    }

    public Cache<Integer, String> getSessionQueryCache() {
        return new Cache2kBuilder<Integer, String>() {}
            .name("sessionQueryCache")
            .entryCapacity(PropertyService.getProperty("sessionQueryCache.size", 10000))
            .expireAfterWrite(PropertyService.getProperty("sessionQueryCache.expireAfterWriteSeconds", 3600), TimeUnit.SECONDS)
            .build();
    }

    public Cache<Integer, String> getSessionTransactionCache() {
        return new Cache2kBuilder<Integer, String>() {}
            .name("sessionTransactionCache")
            .entryCapacity(PropertyService.getProperty("sessionTransactionCache.size", 10000))
            .expireAfterWrite(PropertyService.getProperty("sessionTransactionCache.expireAfterWriteSeconds", 3600), TimeUnit.SECONDS)
            .build();
    }
}

/*
 * Holds immutable storage settings that are assembled through the nested Builder and read through
 * getters. Builder fields start with defaults of a one-hour cache expiration, a 1024 MB cache
 * limit and preferProtobuf off. build rejects a missing provider or base path.
 */
package in.daltevo.geo.visibility.storage;

import java.io.File;
import java.time.Duration;

/**
 * Configuration for storage settings
 */
public class StorageConfig {
    private final StorageProvider storageProvider;
    private final String basePath;
    private final File localCacheDir;
    private final Duration cacheExpiration;
    private final long maxCacheSizeMB;
    private final boolean preferProtobuf;

    /**
     * Copies every Builder field, so later changes to the builder do not affect a built config.
     */
    private StorageConfig(Builder builder) {
        this.storageProvider = builder.storageProvider;
        this.basePath = builder.basePath;
        this.localCacheDir = builder.localCacheDir;
        this.cacheExpiration = builder.cacheExpiration;
        this.maxCacheSizeMB = builder.maxCacheSizeMB;
        this.preferProtobuf = builder.preferProtobuf;
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public String getBasePath() {
        return basePath;
    }

    public File getLocalCacheDir() {
        // May be null, since build does not require a cache directory.
        return localCacheDir;
    }

    public Duration getCacheExpiration() {
        return cacheExpiration;
    }

    public long getMaxCacheSizeMB() {
        return maxCacheSizeMB;
    }

    public boolean isPreferProtobuf() {
        return preferProtobuf;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private StorageProvider storageProvider;
        private String basePath;
        private File localCacheDir;
        private Duration cacheExpiration = Duration.ofHours(1);
        /**
         * Megabytes; CachedStorageProvider multiplies it by 1024 twice to get bytes.
         */
        private long maxCacheSizeMB = 1024; // 1GB default
        private boolean preferProtobuf = false;

        public Builder storageProvider(StorageProvider provider) {
            this.storageProvider = provider;
            return this;
        }

        public Builder basePath(String path) {
            this.basePath = path;
            return this;
        }

        public Builder localCacheDir(File dir) {
            this.localCacheDir = dir;
            return this;
        }

        public Builder cacheExpiration(Duration duration) {
            this.cacheExpiration = duration;
            return this;
        }

        public Builder maxCacheSizeMB(long sizeMB) {
            this.maxCacheSizeMB = sizeMB;
            return this;
        }

        public Builder preferProtobuf(boolean prefer) {
            this.preferProtobuf = prefer;
            return this;
        }

        public StorageConfig build() {
            // Only the provider and base path are checked. A null expiration or a zero or negative
            // size is accepted as given.
            if (storageProvider == null) {
                throw new IllegalArgumentException("StorageProvider is required");
            }
            if (basePath == null) {
                throw new IllegalArgumentException("BasePath is required");
            }
            return new StorageConfig(this);
        }
    }
}

/*
 * Serves readFile from copies kept in a local directory and passes every other operation straight
 * to the wrapped provider. A read checks the copy against in-memory metadata: its age and the
 * remote lastModified and etag. On a miss it reads through the delegate, writes the copy, records
 * metadata and may evict. A file counts as cached only when both the directory and the metadata
 * map hold it, so copies on disk with no map entry are read again.
 */
package in.daltevo.geo.visibility.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching decorator for any storage provider
 */
public class CachedStorageProvider implements StorageProvider {

    private final StorageProvider delegate;
    private final File cacheDir;
    private final Duration cacheExpiration;
    private final long maxCacheSizeMB;
    private final Map<String, CacheEntry> cacheMetadata = new ConcurrentHashMap<>();

    public CachedStorageProvider(StorageProvider delegate, File cacheDir,
                                 Duration cacheExpiration, long maxCacheSizeMB) {
        this.delegate = delegate;
        this.cacheDir = cacheDir;
        this.cacheExpiration = cacheExpiration;
        this.maxCacheSizeMB = maxCacheSizeMB;

        // Creates the cache directory and any missing parents up front so later writes into it can
        // succeed.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    public byte[] readFile(String path) {
        String cacheKey = getCacheKey(path);
        File cachedFile = new File(cacheDir, cacheKey);

        // Check if we have a valid cache entry
        if (isCacheValid(path, cachedFile)) {
            try {
                // Touching the entry before reading puts this file last in line for eviction.
                updateAccessTime(cacheKey);
                return Files.readAllBytes(cachedFile.toPath());
            } catch (IOException e) {
                // Cache read failed, fall through to download
            }
        }

        // Download and cache the file
        byte[] data = delegate.readFile(path);
        // An IOException inside cacheFile is swallowed, so the caller still gets the data when the
        // copy cannot be written.
        cacheFile(cacheKey, path, data);
        return data;
    }

    private boolean isCacheValid(String remotePath, File cachedFile) {
        if (!cachedFile.exists()) return false;

        CacheEntry entry = cacheMetadata.get(getCacheKey(remotePath));
        if (entry == null) return false;

        // Check expiration
        if (Instant.now().isAfter(entry.cachedAt.plus(cacheExpiration))) {
            return false;
        }

        // Check if remote file has changed
        try {
            // Each cache hit still asks the delegate for metadata. Any exception, or a null result
            // for a missing file, counts as a miss.
            FileMetadata remoteMetadata = delegate.getFileMetadata(remotePath);
            return remoteMetadata != null
                    && remoteMetadata.lastModified == entry.lastModified
                    && remoteMetadata.etag.equals(entry.etag);
        } catch (Exception e) {
            return false;
        }
    }

    private void cacheFile(String cacheKey, String remotePath, byte[] data) {
        try {
            File cachedFile = new File(cacheDir, cacheKey);
            Files.write(cachedFile.toPath(), data);

            FileMetadata metadata = delegate.getFileMetadata(remotePath);
            // Without delegate metadata the entry gets the current time and an empty etag.
            // isCacheValid rejects a null remote result anyway.
            cacheMetadata.put(cacheKey, new CacheEntry(
                    Instant.now(),
                    metadata != null ? metadata.lastModified : System.currentTimeMillis(),
                    metadata != null ? metadata.etag : "",
                    data.length
            ));

            // Cleanup old cache entries if we're over the limit
            evictIfNeeded();

        } catch (IOException e) {
            // Caching failed, but don't fail the operation
        }
    }

    private void evictIfNeeded() {
        long totalSize = cacheMetadata.values().stream()
                .mapToLong(entry -> entry.size)
                .sum();

        // The limit is in megabytes, so the default 1024 gives 1,073,741,824 bytes. Sizes come
        // from recorded entries, not from the files on disk.
        if (totalSize > maxCacheSizeMB * 1024 * 1024) {
            // Remove least recently accessed entries
            cacheMetadata.entrySet().stream()
                    .sorted((a, b) -> a.getValue().lastAccessed.compareTo(b.getValue().lastAccessed))
                    .limit(cacheMetadata.size() / 4) // Remove 25% of cache
                    .forEach(entry -> {
                        new File(cacheDir, entry.getKey()).delete();
                        cacheMetadata.remove(entry.getKey());
                    });
        }
    }

    private void updateAccessTime(String cacheKey) {
        CacheEntry entry = cacheMetadata.get(cacheKey);
        if (entry != null) {
            entry.lastAccessed = Instant.now();
        }
    }

    private String getCacheKey(String path) {
        // Create a safe filename from the path
        return path.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    // Delegate other methods
    @Override
    public List<String> listFiles(String path, String extension) {
        return delegate.listFiles(path, extension);
    }

    @Override
    public void writeFile(String path, byte[] data) {
        delegate.writeFile(path, data);
    }

    @Override
    public void deleteFile(String path) {
        delegate.deleteFile(path);
    }

    @Override
    public boolean exists(String path) {
        return delegate.exists(path);
    }

    @Override
    public String normalizePath(String path) {
        return delegate.normalizePath(path);
    }

    @Override
    public FileMetadata getFileMetadata(String path) {
        return delegate.getFileMetadata(path);
    }

    private static class CacheEntry {
        Instant cachedAt;
        Instant lastAccessed;
        long lastModified;
        String etag;
        long size;

        CacheEntry(Instant cachedAt, long lastModified, String etag, long size) {
            this.cachedAt = cachedAt;
            this.lastAccessed = cachedAt;
            this.lastModified = lastModified;
            this.etag = etag;
            this.size = size;
        }
    }
}

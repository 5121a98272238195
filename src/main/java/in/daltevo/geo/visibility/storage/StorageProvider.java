/*
 * Defines the operations a storage backend offers, plus a FileMetadata value whose lastModified
 * and etag let a caching layer tell whether a stored file changed.
 */
package in.daltevo.geo.visibility.storage;

import java.util.List;

/**
 * Interface for different storage backends
 */
public interface StorageProvider {
    List<String> listFiles(String path, String extension);

    byte[] readFile(String path);

    void writeFile(String path, byte[] data);

    void deleteFile(String path);

    boolean exists(String path);

    String normalizePath(String path);

    /**
     * Get file metadata for cache validation
     */
    FileMetadata getFileMetadata(String path);

    /**
     * File metadata for cache validation
     */
    class FileMetadata {
        /**
         * LocalStorageProvider fills this in milliseconds and size in bytes.
         */
        public final long lastModified;
        public final String etag;
        public final long size;

        public FileMetadata(long lastModified, String etag, long size) {
            this.lastModified = lastModified;
            this.etag = etag;
            this.size = size;
        }
    }
}

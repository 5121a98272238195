/*
 * Implements StorageProvider over the local file system, turning each path into a platform path
 * with normalizePath before every operation. IOExceptions are rethrown as RuntimeException with
 * the path in the message. listFiles, exists and getFileMetadata answer a missing path with an
 * empty list, false or null, and deleteFile ignores it.
 */
package in.daltevo.geo.visibility.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Local file system storage implementation
 */
public class LocalStorageProvider implements StorageProvider {

    @Override
    public List<String> listFiles(String path, String extension) {
        List<String> files = new ArrayList<>();
        try {
            Path dirPath = Paths.get(normalizePath(path));
            if (Files.exists(dirPath) && Files.isDirectory(dirPath)) {
                // Files.walk descends into all subdirectories, and try-with-resources closes the
                // directory handles it opens.
                try (Stream<Path> stream = Files.walk(dirPath)) {
                    stream.filter(Files::isRegularFile)
                            .filter(p -> p.toString().endsWith(extension))
                            .forEach(p -> files.add(p.toString()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to list files", e);
        }
        return files;
    }

    @Override
    public byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(normalizePath(path)));
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file: " + path, e);
        }
    }

    @Override
    public void writeFile(String path, byte[] data) {
        try {
            Path filePath = Paths.get(normalizePath(path));
            // A bare file name has no parent, so directory creation is skipped for it.
            if (filePath.getParent() != null) {
                Files.createDirectories(filePath.getParent());
            }
            Files.write(filePath, data);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write file: " + path, e);
        }
    }

    @Override
    public void deleteFile(String path) {
        try {
            Files.deleteIfExists(Paths.get(normalizePath(path)));
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete file: " + path, e);
        }
    }

    @Override
    public boolean exists(String path) {
        return Files.exists(Paths.get(normalizePath(path)));
    }

    @Override
    public String normalizePath(String path) {
        // On systems whose separator is already "/", this returns the path unchanged.
        return path.replace("/", File.separator);
    }

    @Override
    public FileMetadata getFileMetadata(String path) {
        try {
            Path filePath = Paths.get(normalizePath(path));
            if (!Files.exists(filePath)) return null;

            long lastModified = Files.getLastModifiedTime(filePath).toMillis();
            long size = Files.size(filePath);
            // The etag is the modification time in milliseconds as text, so a caching layer sees a
            // change only when the timestamp changes.
            String etag = String.valueOf(lastModified); // Simple etag for local files

            return new FileMetadata(lastModified, etag, size);
        } catch (IOException e) {
            throw new RuntimeException("Failed to get file metadata: " + path, e);
        }
    }
}

/*
 * Reads S3 objects for the scanner library's StorageProvider interface; writes and deletes are
 * refused with UnsupportedOperationException. Each operation turns its path into a bucket and key
 * with parseS3Path and then calls the shared S3 client. readFile passes failures on as
 * RuntimeException. exists, listFiles and getFileMetadata instead log the error and return false,
 * an empty list or zeroed metadata.
 */
package com.daltevo.adapp.geo

import android.util.Log
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.GetObjectRequest
import `in`.daltevo.geo.visibility.storage.StorageProvider
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Android-compatible S3 storage provider.
 * This implementation provides basic S3 read operations for content discovery.
 */
class AndroidS3StorageProvider(
    private val credentialsProvider: AWSCredentialsProvider,
    private val roleArn: String
) : StorageProvider {
    
    companion object {
        private const val TAG = "AndroidS3Provider"
    }
    
    /**
     * Created on first use by any operation and reused afterwards; the region is fixed to
     * AP_SOUTH_1 whatever bucket a path names.
     */
    private val s3Client: AmazonS3Client by lazy {
        val client = AmazonS3Client(credentialsProvider)
        client.setRegion(Region.getRegion(Regions.AP_SOUTH_1))
        client
    }
    
    override fun readFile(path: String): ByteArray {
        try {
            val (bucket, key) = parseS3Path(path)
            Log.d(TAG, "Reading from S3: bucket=$bucket, key=$key")
            
            val getObjectRequest = GetObjectRequest(bucket, key)
            val s3Object = s3Client.getObject(getObjectRequest)
            
            // use closes the object stream whether or not reading finishes.
            return s3Object.objectContent.use { inputStream: InputStream ->
                inputStream.readBytes()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read file from S3: $path", e)
            // Also wraps the IllegalArgumentException from a malformed path, so every failure
            // reaches callers as RuntimeException.
            throw RuntimeException("Failed to read S3 file: ${e.message}", e)
        }
    }
    
    override fun exists(path: String): Boolean {
        return try {
            val (bucket, key) = parseS3Path(path)
            Log.d(TAG, "Checking existence: bucket=$bucket, key=$key")
            
            // Any error, such as a malformed path or a failed request, is reported as false, the
            // same as a missing object.
            s3Client.doesObjectExist(bucket, key)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check file existence: $path", e)
            false
        }
    }
    
    override fun listFiles(path: String, extension: String): List<String> {
        return try {
            // The part after the bucket serves as the listing prefix.
            val (bucket, prefix) = parseS3Path(path)
            Log.d(TAG, "Listing files: bucket=$bucket, prefix=$prefix, extension=$extension")
            
            val response = s3Client.listObjects(bucket, prefix)
            
            response.objectSummaries
                .filter { it.key.endsWith(extension) }
                .map { "s3://$bucket/${it.key}" }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list files: $path", e)
            emptyList()
        }
    }
    
    override fun writeFile(path: String, data: ByteArray) {
        throw UnsupportedOperationException("Write operations not supported in Android scanner library")
    }
    
    override fun deleteFile(path: String) {
        throw UnsupportedOperationException("Delete operations not supported in Android scanner library")
    }
    
    override fun normalizePath(path: String): String {
        return if (path.startsWith("s3://")) {
            path
        } else {
            "s3://$path"
        }
    }
    
    override fun getFileMetadata(path: String): StorageProvider.FileMetadata {
        try {
            val (bucket, key) = parseS3Path(path)
            val metadata = s3Client.getObjectMetadata(bucket, key)
            
            return StorageProvider.FileMetadata(
                metadata.lastModified?.time ?: 0L,
                metadata.eTag ?: "",
                metadata.contentLength
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get metadata: $path", e)
            // On failure every field holds its empty default.
            return StorageProvider.FileMetadata(0L, "", 0L)
        }
    }
    
    /**
     * Parse S3 path into bucket and key.
     * Supports both s3://bucket/key and bucket/key paths.
     */
    private fun parseS3Path(path: String): Pair<String, String> {
        val cleanPath = path.removePrefix("s3://")
        val parts = cleanPath.split("/", limit = 2)
        
        if (parts.size < 2) {
            throw IllegalArgumentException("Invalid S3 path: $path")
        }
        
        val bucket = parts[0]
        val key = parts[1]
        
        return Pair(bucket, key)
    }
    
    /**
     * Extension function to read all bytes from InputStream.
     */
    private fun InputStream.readBytes(): ByteArray {
        val buffer = ByteArrayOutputStream()
        val data = ByteArray(8192)
        var bytesRead: Int
        
        // Each pass stores the read count in bytesRead and copies up to 8192 bytes, stopping when
        // read returns -1 at end of stream.
        while (this.read(data, 0, data.size).also { bytesRead = it } != -1) {
            buffer.write(data, 0, bytesRead)
        }
        
        return buffer.toByteArray()
    }
}

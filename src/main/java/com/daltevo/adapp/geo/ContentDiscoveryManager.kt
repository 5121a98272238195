package com.daltevo.adapp.geo

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.internal.StaticCredentialsProvider
import com.google.gson.Gson
import `in`.daltevo.geo.visibility.ContentScanner
import `in`.daltevo.geo.visibility.proto.CellProtos
import `in`.daltevo.geo.visibility.storage.StorageConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manager class for content discovery functionality.
 * This class handles S3 storage config and proximity-based content discovery.
 */
class ContentDiscoveryManager(private val context: Context) {
    
    companion object {
        private const val TAG = "ContentDiscoveryManager"
        private const val DEFAULT_RADIUS_METERS = 5000.0
        private const val CREDENTIALS_TIMEOUT_SECONDS = 10L
    }
    
    /**
     * Both fields must be set before discovery runs. They are assigned only after their builders
     * succeed, so a failed re-initialisation keeps the previous values.
     */
    private var contentScanner: ContentScanner? = null
    private var storageConfig: StorageConfig? = null
    private var webView: WebView? = null
    private val gson = Gson()
    
    /**
     * Check if the content discovery manager is initialized
     */
    fun isInitialized(): Boolean = contentScanner != null && storageConfig != null
    
    /**
     * Set the WebView.
     */
    fun setWebView(webView: WebView) {
        this.webView = webView
    }
    
    /**
     * Initializes the content discovery manager with the given AWS credentials.
     * 
     * @param credentials JSONObject containing AWS credentials
     * @param s3Bucket The S3 bucket name for content storage
     * @param basePath Not used
     * @return JSON response indicating success/failure
     */
    fun initializeWithCredentials(
        credentials: JSONObject,
        s3Bucket: String,
        basePath: String
    ): String {
        return try {
            // getString throws when a key is missing, and the error is returned as an error
            // response. optString gives "" when sessionToken is absent, which selects long-lived
            // credentials.
            val awsAccessKey = credentials.getString("accessKeyId")
            val awsSecretKey = credentials.getString("secretAccessKey")
            val sessionToken = credentials.optString("sessionToken")
            
            val credentialsProvider = if (sessionToken.isNotEmpty()) {
                StaticCredentialsProvider(
                    BasicSessionCredentials(awsAccessKey, awsSecretKey, sessionToken)
                )
            } else {
                StaticCredentialsProvider(
                    BasicAWSCredentials(awsAccessKey, awsSecretKey)
                )
            }
            
            val storageProvider = AndroidS3StorageProvider(credentialsProvider, "")
            // The base path is always the bucket root here.
            storageConfig = StorageConfig.builder()
                .storageProvider(storageProvider)
                .basePath("s3://$s3Bucket")
                .localCacheDir(context.cacheDir)
                .build()
            
            contentScanner = ContentScanner()
            
            Log.d(TAG, "ContentDiscoveryManager initialized successfully")
            createSuccessResponse("Content discovery initialized successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize ContentDiscoveryManager", e)
            createErrorResponse("Failed to initialize content discovery: ${e.message}")
        }
    }
    
    /**
     * Initializes the content discovery manager with AWS credentials.
     * This should be called before any content discovery operations.
     */
    fun initialize(
        awsAccessKey: String,
        awsSecretKey: String,
        roleArn: String,
        s3Bucket: String,
        basePath: String
    ) {
        // Unlike initializeWithCredentials, failures are thrown rather than returned as JSON.
        try {
            val credentials = BasicAWSCredentials(awsAccessKey, awsSecretKey)
            val credentialsProvider = StaticCredentialsProvider(credentials)
            
            val storageProvider = AndroidS3StorageProvider(credentialsProvider, roleArn)
            storageConfig = StorageConfig.builder()
                .storageProvider(storageProvider)
                .basePath("s3://$s3Bucket/$basePath")
                .localCacheDir(context.cacheDir)
                .build()
            
            contentScanner = ContentScanner()
            
            Log.d(TAG, "ContentDiscoveryManager initialized successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize ContentDiscoveryManager", e)
            throw RuntimeException("Failed to initialize content discovery: ${e.message}", e)
        }
    }
    
    /**
     * Discovers content near the specified location.
     * 
     * @param latitude The latitude in degrees
     * @param longitude The longitude in degrees
     * @param radiusMeters The search radius in meters (default: 5000m)
     * @param filters Optional filters for content discovery
     * @return JSON string containing discovered content items
     */
    fun discoverContent(
        latitude: Double,
        longitude: Double,
        radiusMeters: Double = DEFAULT_RADIUS_METERS,
        filters: Map<String, String> = emptyMap()
    ): String {
        // Returns an error response instead of throwing when either initialize method has not
        // succeeded.
        val scanner = contentScanner ?: return createErrorResponse("ContentDiscoveryManager not initialized")
        val config = storageConfig ?: return createErrorResponse("ContentDiscoveryManager not initialized")
        
        try {
            val contentItems = scanner.scanNearby(
                config,
                latitude,
                longitude,
                radiusMeters.toInt(),
                filters
            )
            
            // Convert protobuf ContentItems to JSON
            val itemsArray = JSONArray()
            contentItems.forEach { item ->
                val itemJson = convertContentItemToJson(item)
                itemsArray.put(itemJson)
            }
            
            // The response holds the query echoed back plus count and items, with count always
            // equal to the items length.
            val response = JSONObject().apply {
                put("latitude", latitude)
                put("longitude", longitude)
                put("radiusMeters", radiusMeters)
                put("filters", JSONObject(filters))
                put("count", itemsArray.length())
                put("items", itemsArray)
            }
            
            Log.d(TAG, "Found ${itemsArray.length()} content items")
            
            return createSuccessResponse(response)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to discover content", e)
            return createErrorResponse("Content discovery failed: ${e.message}")
        }
    }
    
    /**
     * Converts a protobuf ContentItem to JSON; on failure the partially filled object is returned.
     */
    private fun convertContentItemToJson(item: CellProtos.ContentItem): JSONObject {
        // If a put throws, the fields added so far are still returned, and the item stays in the
        // result list.
        return JSONObject().apply {
            try {
                // Basic content information
                put("contentId", item.contentId)
                put("contentType", item.contentType)
                put("length", item.length)
                put("lat", item.lat)
                put("lng", item.lng)
                put("radiusMeters", item.radiusMeters)
                put("expiresAtEpoch", item.expiresAtEpoch)
                put("contentLocationURI", item.contentLocationURI)
                
                // Tags information
                val tagsArray = JSONArray()
                item.tagsList.forEach { tag ->
                    val tagJson = JSONObject().apply {
                        put("type", tag.type)
                        put("value", tag.value)
                        // Tags with radius 0 or less carry no radius field.
                        if (tag.radius > 0) {
                            put("radius", tag.radius)
                        }
                    }
                    tagsArray.put(tagJson)
                }
                put("tags", tagsArray)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to convert content item to JSON", e)
            }
        }
    }
    
    
    /**
     * Creates a success response JSON string.
     */
    private fun createSuccessResponse(data: Any): String {
        return JSONObject().apply {
            put("success", true)
            // data is a JSONObject for discovery results or a plain string for initialisation
            // messages.
            put("data", data)
        }.toString()
    }
    
    /**
     * Creates an error response JSON string.
     */
    private fun createErrorResponse(error: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", error)
        }.toString()
    }
}

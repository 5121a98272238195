/*
 * Exposes one object to WebView JavaScript whose methods manage files under the app's private
 * files directory, report device identifiers, permission state, location and foreground state, and
 * handle the stored APP_TOKEN against the backend. It also downloads URLs to local files, uploads
 * trace files to S3 and drives content discovery. Most methods catch their own exceptions and
 * return a JSON string built by createSuccessResponse or createErrorResponse, so the page receives
 * a string rather than a thrown error. A few methods return plain strings instead. State shared
 * across calls is the appDataDir root, the APP_TOKEN file, the inflight and locks maps used by
 * downloadFile, and the lazily created discovery and credentials managers.
 */
package com.daltevo.adapp.bridge

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import com.daltevo.adapp.MainActivity
import com.daltevo.adapp.auth.CredentialsManager
import com.daltevo.adapp.geo.ContentDiscoveryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds the Context for its whole life. Methods that need UI-thread work or sign-in only act when
 * that Context is an Activity, or for startGoogleSignIn a MainActivity.
 */
class WebViewBridge(private val context: Context) {

    companion object {
        private const val TAG = "WebViewBridge"
        /**
         * Only clearToken uses this base, appending the authStatus command as a query string.
         */
        private const val API_BASE_URL =
            "https://api.backend-service.example/prod"
        /**
         * getBridgeName and listMethods report this name.
         */
        private const val BRIDGE_NAME = "AndroidBridge"

        // HTTP / IO tuning
        private const val MAX_REDIRECTS = 5
        /**
         * 8 * 1024 = 8192 bytes. Both copy loops in downloadFile use this buffer size: the
         * network-to-temp copy and the temp-to-destination fallback copy.
         */
        private const val BUFFER_SIZE = 8 * 1024
        /**
         * 20000 ms = 20 seconds to establish each connection, applied separately to every redirect
         * hop.
         */
        private const val CONNECT_TIMEOUT_MS = 20000
        /**
         * 60000 ms = 60 seconds allowed for each blocking read. It is not a limit on the whole
         * download, so a slow but steady transfer can run longer.
         */
        private const val READ_TIMEOUT_MS = 60000
        /**
         * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
         */
        private const val LATCH_AWAIT_TIMEOUT_MS = 10 * 60 * 1000
    }

    /**
     * Every relative file or directory name accepted by this bridge resolves against this
     * directory, which lives in the app's internal storage.
     */
    private val appDataDir: File = context.filesDir

    /** Coroutine scope for background work */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** De-duplicate concurrent downloads for the same destination */
    private val inflight = ConcurrentHashMap<String, Deferred<String>>()
    /**
     * Holds one lock per destination name, created on the first download to that name and kept in
     * the map so later downloads to the same name share it.
     */
    private val locks = ConcurrentHashMap<String, ReentrantLock>()

    /** Lazy initialization of managers */
    private val contentDiscoveryManager by lazy { ContentDiscoveryManager(context) }
    /**
     * Nothing is constructed until the first call that needs S3 credentials, which is
     * uploadGeoTraceFile or initializeContentDiscovery.
     */
    private val credentialsManager by lazy { CredentialsManager(context) }

    /**
     * Returns the whole file as text inside a success envelope. A missing file gives an error
     * envelope, not empty data.
     */
    @JavascriptInterface
    fun readFile(fileName: String): String {
        return try {
            // Rejects "..", a leading slash and any backslash. A nested name such as "logs/a.txt"
            // is still accepted here, unlike in writeFile.
            if (fileName.contains("..") || fileName.startsWith("/") || fileName.contains("\\")) {
                return createErrorResponse("Invalid filename: $fileName")
            }
            val file = File(appDataDir, fileName)
            if (!file.exists()) return createErrorResponse("File not found: $fileName")
            // readText decodes as UTF-8 and loads the entire file into memory, so large files cost
            // memory equal to their size.
            createSuccessResponse(file.readText())
        } catch (e: IOException) {
            createErrorResponse("Failed to read file: ${e.message}")
        } catch (e: SecurityException) {
            createErrorResponse("Access denied: ${e.message}")
        }
    }

    /**
     * Creates the file or replaces its content completely. Use appendFile to add to existing
     * content.
     */
    @JavascriptInterface
    fun writeFile(fileName: String, content: String): String {
        return try {
            // Stricter than readFile: any slash is refused, so only names directly inside
            // appDataDir can be written.
            if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                return createErrorResponse("Invalid filename: $fileName")
            }
            val file = File(appDataDir, fileName)
            // Fails with an IOException, reported as an error envelope, if a directory already has
            // this name.
            file.writeText(content)
            createSuccessResponse("File written successfully")
        } catch (e: IOException) {
            createErrorResponse("Failed to write file: ${e.message}")
        } catch (e: SecurityException) {
            createErrorResponse("Access denied: ${e.message}")
        }
    }

    /**
     * Adds text to the end of the file. It shares writeFile's top-level-only name rule.
     */
    @JavascriptInterface
    fun appendFile(fileName: String, content: String): String {
        return try {
            if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                return createErrorResponse("Invalid filename: $fileName")
            }
            val file = File(appDataDir, fileName)
            // appendText creates the file when it does not exist yet, so the first append behaves
            // like a write.
            file.appendText(content)
            Log.d(TAG, "Successfully appended content to file: $fileName")
            createSuccessResponse("Content appended successfully")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to append to file: $fileName", e)
            createErrorResponse("Failed to append to file: ${e.message}")
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception appending to file: $fileName", e)
            createErrorResponse("Access denied: ${e.message}")
        }
    }

    /**
     * Removes a single file. Nested names like "logs/a.txt" are allowed, as in readFile.
     */
    @JavascriptInterface
    fun deleteFile(fileName: String): String {
        return try {
            if (fileName.contains("..") || fileName.startsWith("/") || fileName.contains("\\")) {
                return createErrorResponse("Invalid filename: $fileName")
            }
            val file = File(appDataDir, fileName)

            if (!file.exists()) {
                return createErrorResponse("File not found: $fileName")
            }

            // File.delete returns false for a non-empty directory, so deleting a populated folder
            // by this method ends in the "Failed to delete file" error.
            if (file.delete()) {
                Log.d(TAG, "Successfully deleted file: $fileName")
                createSuccessResponse("File deleted successfully")
            } else {
                Log.w(TAG, "Failed to delete file: $fileName")
                createErrorResponse("Failed to delete file")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception deleting file: $fileName", e)
            createErrorResponse("Access denied: ${e.message}")
        }
    }

    /**
     * With no argument, the listing covers appDataDir itself.
     */
    @JavascriptInterface
    fun listFiles(): String {
        return listFilesInDirectory("")
    }

    @JavascriptInterface
    fun listFiles(directory: String): String {
        Log.i(TAG, "Listing files in given directory: $directory")
        return listFilesInDirectory(directory)
    }

    /**
     * Resolves the requested path to its canonical form, checks that it is still under the
     * canonical base, then returns the names of regular files only. The result is data.files as a
     * JSON array. Any exception becomes an error envelope.
     */
    private fun listFilesInDirectory(directory: String): String {
        return try {
            // Construct the full path and resolve any symbolic links (e.g., from "../")
            val requestedDirFile = if (directory.isEmpty()) appDataDir else File(appDataDir, directory)
            // canonicalFile collapses ".." segments and follows symbolic links. For example,
            // "sub/../other" becomes "<base>/other", and "../x" becomes a path beside the base
            // rather than inside it.
            val targetDir = requestedDirFile.canonicalFile
            val canonicalBase = appDataDir.canonicalFile

            // Security Check: Ensure the resolved path is still within the base app directory.
            if (!targetDir.path.startsWith(canonicalBase.path)) {
                Log.e(TAG, "Security Alert: Path traversal attempt detected: $directory")
                return createErrorResponse("Security Error: Invalid directory path.")
            }

            // A missing path, or one that names a regular file, gives a success envelope with an
            // empty files array rather than an error.
            if (!targetDir.exists() || !targetDir.isDirectory) {
                Log.d(TAG, "Directory does not exist or is not a directory: ${targetDir.path}")
                // Return an empty list for non-existent directories, which is not an error.
                return createSuccessResponse(JSONObject().apply {
                    put("files", JSONArray(emptyList<String>()))
                })
            }

            // List only files, not subdirectories
            val fileNames = targetDir.listFiles()
                ?.filter { it.isFile }
                ?.map { it.name }
                ?: emptyList()

            // Only bare names are returned, not paths, and subdirectories are left out. Callers
            // use listDirectories to walk deeper.
            Log.d(TAG, "Successfully listed ${fileNames.size} files in: ${targetDir.name}")

            // Create the success response with the list of file names
            val filesData = JSONObject().apply {
                put("files", JSONArray(fileNames))
            }

            createSuccessResponse(filesData)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to list files in '$directory'", e)
            // Catch any other potential exceptions (e.g., IOException for bad paths)
            createErrorResponse("Failed to access directory: ${e.message}")
        }
    }

    @JavascriptInterface
    fun listDirectories(): String {
        return listDirectoriesInDirectory("")
    }

    @JavascriptInterface
    fun listDirectories(directory: String): String {
        return listDirectoriesInDirectory(directory)
    }

    /**
     * Returns data.directories with the names of subdirectories only. The path is checked by
     * string rules here, not by canonical resolution as in listFilesInDirectory.
     */
    private fun listDirectoriesInDirectory(directory: String): String {
        return try {
            val targetDir = if (directory.isEmpty()) {
                appDataDir
            } else {
                // Refuses ".." anywhere and a leading slash. An empty string skips this branch and
                // means the base directory.
                if (directory.contains("..") || directory.startsWith("/")) {
                    return createErrorResponse("Invalid directory path: $directory")
                }
                File(appDataDir, directory)
            }
            
            // A missing directory is reported as success with an empty list, matching
            // listFilesInDirectory.
            if (!targetDir.exists()) {
                return createSuccessResponse(JSONObject().apply {
                    put("directories", JSONArray(emptyList<String>()))
                })
            }
            
            // If targetDir is a regular file, listFiles returns null and the elvis operator yields
            // an empty list, so the answer is still a success envelope.
            val directoryNames = targetDir.listFiles()
                ?.filter { it.isDirectory }
                ?.map { it.name }
                ?: emptyList()

            Log.d(TAG, "Listed ${directoryNames.size} directories in directory: ${targetDir.name}")
            
            createSuccessResponse(JSONObject().apply {
                put("directories", JSONArray(directoryNames))
            })
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list directories", e)
            createErrorResponse("Failed to list directories: ${e.message}")
        }
    }

    /**
     * Collects build fields and identifier lookups into one object. Each identifier helper returns
     * a placeholder string such as "Unknown" or "Permission denied" instead of throwing, so one
     * missing value does not fail the whole call.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        return try {
            val deviceInfo = JSONObject().apply {
                put("deviceModel", Build.MODEL)
                put("deviceManufacturer", Build.MANUFACTURER)
                put("androidVersion", Build.VERSION.RELEASE)
                put("sdkVersion", Build.VERSION.SDK_INT)
                // getDeviceId delegates to getAndroidId, so deviceId and androidId always carry
                // the same value.
                put("deviceId", getDeviceId())
                put("macAddress", getMacAddress())
                put("phoneNumber", getPhoneNumber())
                put("imeiNumbers", JSONArray(getImeiNumbers()))
                put("serialNumber", getSerialNumber())
                put("androidId", getAndroidId())
                // getPermissionsStatus returns an envelope string. Parsing it here nests the whole
                // envelope, so the field looks like
                // {"success":true,"data":{"READ_PHONE_STATE":false,...}}, not the bare map.
                put("permissionsStatus", JSONObject(getPermissionsStatus()))
            }
            Log.d(TAG, "Retrieved device information")
            createSuccessResponse(deviceInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get device info", e)
            createErrorResponse("Failed to get device info: ${e.message}")
        }
    }

    /**
     * Hands sign-in to the hosting Activity and returns at once. The page learns the sign-in
     * outcome by some other route, not from this return value.
     */
    @JavascriptInterface
    fun launchGoogleSignIn(clientId: String): String {
        return try {
            Log.d(TAG, "Google Sign-In requested with client ID: ${clientId.take(20)}...")
            
            // For Chrome Custom Tabs approach, delegate to MainActivity
            if (context is Activity) {
                // Reflection finds a public initiateGoogleSignIn(String) on the Activity's runtime
                // class. Any lookup or invocation failure is only logged, because the success
                // envelope below has already been returned by then.
                context.runOnUiThread {
                    try {
                        // Use reflection to call the method on MainActivity
                        val initiateMethod = context.javaClass.getMethod("initiateGoogleSignIn", String::class.java)
                        initiateMethod.invoke(context, clientId)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to call initiateGoogleSignIn", e)
                    }
                }
                
                // Return immediate response indicating Chrome Custom Tabs is being launched
                createSuccessResponse(JSONObject().apply {
                    // The response is built before the posted UI-thread task runs, so "initiated"
                    // means only that the call was queued.
                    put("message", "Google Sign-In launched in Chrome Custom Tabs")
                    put("status", "initiated")
                    // Only the first 20 characters are echoed. For example, a 72-character client
                    // ID comes back as its first 20 characters followed by "...".
                    put("clientId", clientId.take(20) + "...")
                })
            } else {
                createErrorResponse("Unable to launch Google Sign-In: Invalid context")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Google Sign-In", e)
            createErrorResponse("Failed to launch Google Sign-In: ${e.message}")
        }
    }

    /**
     * Has no return value for JavaScript. It calls MainActivity directly instead of through
     * reflection.
     */
    @JavascriptInterface
    fun startGoogleSignIn(clientId: String) {
        try {
            // If the context is not a MainActivity, the safe cast gives null and the call silently
            // does nothing.
            val activity = context as? MainActivity
            activity?.runOnUiThread {
                activity.initiateGoogleSignIn(clientId)
            }
        } catch (t: Throwable) {
            Log.e("AndroidBridge", "startGoogleSignIn failed", t)
        }
    }


    /**
     * On API 23 and above, scans the network interfaces for one named wlan0 (any letter case) and
     * formats its hardware address. Below API 23, reads the address from WifiManager. Any
     * exception gives "Unknown".
     */
    private fun getMacAddress(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in interfaces) {
                    // If no wlan0 interface exists, or it has no hardware address, the loop
                    // finishes and the fixed default string after the if/else is returned.
                    if (networkInterface.name.equals("wlan0", ignoreCase = true)) {
                        val macBytes = networkInterface.hardwareAddress
                        if (macBytes != null) {
                            // Each byte becomes two uppercase hex digits joined by colons. For
                            // example, bytes 0x0A, 0x1B, 0xC2 become "0A:1B:C2".
                            return macBytes.joinToString(":") { "%02X".format(it) }
                        }
                    }
                }
            } else {
                // Older releases read the address from the Wi-Fi connection info, falling back to
                // "Unknown" when it is null.
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                return wifiManager.connectionInfo.macAddress ?: "Unknown"
            }
            "02:00:00:00:00:00" // Default value
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get MAC address", e)
            "Unknown"
        }
    }

    /**
     * Returns the line-1 number only when READ_PHONE_STATE is granted. Otherwise it returns
     * "Permission denied", and on a null value or an exception it returns "Unknown".
     */
    @SuppressLint("HardwareIds")
    private fun getPhoneNumber(): String {
        return try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.line1Number ?: "Unknown"
            } else {
                "Permission denied"
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get phone number", e)
            "Unknown"
        }
    }

    /**
     * Always returns at least one entry: real identifiers, ["Unknown"], or ["Permission denied"].
     * The JavaScript side therefore never sees an empty array.
     */
    @SuppressLint("HardwareIds")
    private fun getImeiNumbers(): List<String> {
        return try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val imeis = mutableListOf<String>()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Get IMEI for each slot
                    try {
                        // Slots 0 and 1 are queried separately, so a failure or null on one slot
                        // still lets the other be reported. A single-SIM device usually yields one
                        // entry.
                        telephonyManager.getImei(0)?.let { imeis.add(it) }
                    } catch (e: Exception) {
                        // Slot 0 not available
                    }
                    try {
                        telephonyManager.getImei(1)?.let { imeis.add(it) }
                    } catch (e: Exception) {
                        // Slot 1 not available
                    }
                } else {
                    @Suppress("DEPRECATION")
                    telephonyManager.deviceId?.let { imeis.add(it) }
                }

                // If both slots gave nothing, the list falls back to ["Unknown"].
                imeis.ifEmpty { listOf("Unknown") }
            } else {
                listOf("Permission denied")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get IMEI numbers", e)
            listOf("Unknown")
        }
    }

    /**
     * On API 26 and above, the serial needs READ_PHONE_STATE; without it the result is "Permission
     * denied". Older releases read the static Build field with no permission check.
     */
    @SuppressLint("HardwareIds")
    private fun getSerialNumber(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ requires READ_PHONE_STATE permission
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                    // getSerial can throw SecurityException even when the check passes. The outer
                    // catch then turns that into "Unknown".
                    Build.getSerial()
                } else {
                    "Permission denied"
                }
            } else {
                @Suppress("DEPRECATION")
                Build.SERIAL
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get serial number", e)
            "Unknown"
        }
    }

    /**
     * Reads the per-device identifier from secure settings. A null value or an exception gives
     * "Unknown".
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "Unknown"
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get Android ID", e)
            "Unknown"
        }
    }

    /**
     * getAndroidId already catches its own exceptions, so this wrapper returns whatever that
     * method returns.
     */
    private fun getDeviceId(): String {
        return try {
            // Device ID is the Android ID
            getAndroidId()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get device ID", e)
            "Unknown"
        }
    }

    /**
     * Each key holds true or false for whether the permission is currently granted. The result is
     * wrapped in the usual success envelope, both when called from JavaScript and inside
     * getDeviceInfo.
     */
    @JavascriptInterface
    fun getPermissionsStatus(): String {
        return try {
            val permissions = JSONObject().apply {
                put("READ_PHONE_STATE",
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                )

                // Android 13+ permission
                put("READ_PHONE_NUMBERS",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The runtime check runs only on API 33 and above. On older releases the
                        // field is reported as true without any check.
                        ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_NUMBERS
                        ) == PackageManager.PERMISSION_GRANTED
                    } else {
                        true // Not required before Android 13
                    }
                )

                put("ACCESS_FINE_LOCATION",
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                )

                put("ACCESS_COARSE_LOCATION",
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                )

            }
            Log.d(TAG, "Retrieved permissions status")
            createSuccessResponse(permissions)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get permissions status", e)
            createErrorResponse("Failed to get permissions status: ${e.message}")
        }
    }

    /**
     * Every envelope carries success plus either data or error. Because org.json's put with a null
     * value removes the key, a null argument yields an envelope with no data field at all.
     */
    private fun createSuccessResponse(data: Any?): String {
        return JSONObject().apply {
            put("success", true)
            put("data", data)
        }.toString()
    }

    /**
     * Error envelopes have the same shape, with the message under error and success set to false.
     */
    private fun createErrorResponse(error: Any?): String {
        return JSONObject().apply {
            put("success", false)
            put("error", error)
        }.toString()
    }

    // Additional utility methods
    
    @JavascriptInterface
    fun fileExists(fileName: String): String {
        // Returns data as a boolean. It is true for a directory as well as a file, because only
        // exists() is checked.
        return try {
            if (fileName.contains("..") || fileName.startsWith("/") || fileName.contains("\\")) {
                return createErrorResponse("Invalid filename: $fileName")
            }
            val file = File(appDataDir, fileName)
            val exists = file.exists()
            Log.d(TAG, "File exists check for $fileName: $exists")
            createSuccessResponse(exists)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check file existence: $fileName", e)
            createErrorResponse("Failed to check file: ${e.message}")
        }
    }

    /**
     * Creates one directory level directly under appDataDir; any slash in the name is refused.
     */
    @JavascriptInterface
    fun createDirectory(dirName: String): String {
        return try {
            if (dirName.contains("..") || dirName.contains("/") || dirName.contains("\\")) {
                return createErrorResponse("Invalid directory name: $dirName")
            }
            val dir = File(appDataDir, dirName)
            val created = dir.mkdirs()
            // mkdirs returns false when the directory already exists. The extra exists() check
            // makes a repeat call report success instead of failure.
            if (created || dir.exists()) {
                Log.d(TAG, "Directory created/exists: $dirName")
                createSuccessResponse("Directory created successfully")
            } else {
                Log.w(TAG, "Failed to create directory: $dirName")
                createErrorResponse("Failed to create directory")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create directory: $dirName", e)
            createErrorResponse("Failed to create directory: ${e.message}")
        }
    }

    /**
     * Removes a directory and everything beneath it, only at the top level of appDataDir.
     */
    @JavascriptInterface
    fun deleteDirectory(dirName: String): String {
        return try {
            // Empty and "." are refused because either would resolve to appDataDir itself and
            // would wipe the whole data directory.
            if (dirName.isEmpty() || dirName == "." || dirName.contains("..") || dirName.contains("/") || dirName.contains("\\")) {
                return createErrorResponse("Invalid directory name: $dirName")
            }
            val dir = File(appDataDir, dirName)
            
            if (!dir.exists()) {
                return createErrorResponse("Directory not found: $dirName")
            }
            
            // deleteRecursively keeps going past failures and returns false if anything remained.
            // On false, part of the tree may already be gone.
            val deleted = dir.deleteRecursively()
            if (deleted) {
                Log.d(TAG, "Directory deleted: $dirName")
                createSuccessResponse("Directory deleted successfully")
            } else {
                Log.w(TAG, "Failed to delete directory: $dirName")
                createErrorResponse("Failed to delete directory")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete directory: $dirName", e)
            createErrorResponse("Failed to delete directory: ${e.message}")
        }
    }

    // --- helpers (downloadFile) ---
    private fun isSafeRelativePath(rel: String): Boolean {
        // Accepts nested relative destinations such as "media/clip.mp4". Blank names, a leading
        // slash and any ".." are refused before a download starts.
        if (rel.isBlank()) return false
        if (rel.startsWith("/")) return false
        if (rel.contains("..")) return false
        if (rel.contains("\\\\")) return false
        return true
    }

    private fun enforceHttps(u: URL): URL {
        return if (u.protocol.equals("http", ignoreCase = true)) {
            URL("https", u.host, u.file)
        } else u
    }

    // --- downloadFile API ---
    @JavascriptInterface
    fun downloadFile(url: String, fileName: String): String {
        // Validate destination path (relative to appDataDir)
        if (!isSafeRelativePath(fileName)) {
            // Rejected before any coroutine is started or any entry is added to inflight.
            return createErrorResponse("Invalid destination path: $fileName")
        }

        // De-duplicate simultaneous downloads to the same destination
        inflight[fileName]?.let { d ->
            return try {
                // Another call is already downloading to this name. This caller blocks until that
                // call finishes and receives the same envelope string. JavaScript bridge calls run
                // on a WebView background thread, so blocking here does not hold the UI thread.
                runBlocking { d.await() }
            } catch (t: Throwable) {
                createErrorResponse("Download failed: ${t.message}")
            }
        }

        // async starts the download right away on the IO dispatcher. The SupervisorJob in
        // coroutineScope keeps one failed download from cancelling others.
        val deferred = coroutineScope.async(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val destFile = File(appDataDir, fileName)

                // Nested destinations need their parent folders. mkdirs can return false because
                // another thread just created them, so existence is checked again before failing.
                val parent = destFile.parentFile
                if (parent != null && !parent.exists()) {
                    val ok = parent.mkdirs()
                    if (!ok && !parent.exists()) {
                        Log.w(TAG, "Failed to create parent directories for ${destFile.absolutePath}")
                        inflight.remove(fileName)
                        return@async createErrorResponse("Failed to create destination directories")
                    }
                }

                // Follow redirects manually, enforce HTTPS
                var currentUrl = URL(url)
                // Even the first request is upgraded, so a plain http URL is never fetched as
                // given.
                currentUrl = enforceHttps(currentUrl)
                var redirectCount = 0

                // Each pass opens one connection. The loop exits on a non-redirect status, returns
                // from the coroutine on a redirect error, or continues to the next hop.
                while (true) {
                    conn = try {
                        (currentUrl.openConnection() as HttpURLConnection).apply {
                            // Automatic redirects are off so that every hop can be upgraded to
                            // https and counted against MAX_REDIRECTS.
                            instanceFollowRedirects = false
                            connectTimeout = CONNECT_TIMEOUT_MS
                            readTimeout = READ_TIMEOUT_MS
                            // Accept-Encoding is set to identity so the server sends unencoded
                            // bytes, which makes the declared length comparable with the bytes
                            // written.
                            requestMethod = "GET"
                            // Avoid gzip so contentLengthLong can be trusted
                            setRequestProperty("Accept-Encoding", "identity")
                        }
                    } catch (e: IOException) {
                        // Retry over HTTPS when cleartext traffic is blocked
                        if (!e.message.orEmpty().contains("Cleartext HTTP traffic", ignoreCase = true)) throw e
                        // When the error text mentions cleartext, the URL is upgraded and the loop
                        // retries. Any other IOException is rethrown to the outer handler.
                        currentUrl = enforceHttps(currentUrl)
                        continue
                    }

                    // Reading responseCode sends the request and waits for the status line.
                    val code = conn!!.responseCode
                    // Every 3xx status, including 304, is treated as a redirect and needs a
                    // Location header.
                    if (code in 300..399) {
                        val loc = conn!!.getHeaderField("Location")
                        conn!!.disconnect()
                        conn = null
                        if (loc.isNullOrBlank()) {
                            return@async createErrorResponse("Redirect received without Location header")
                        }
                        // The count rises before the check. With MAX_REDIRECTS at 5, five hops are
                        // followed and the sixth redirect ends with "Too many redirects".
                        redirectCount++
                        if (redirectCount > MAX_REDIRECTS) {
                            return@async createErrorResponse("Too many redirects")
                        }
                        val next = URL(currentUrl, loc) // support relative redirects
                        currentUrl = enforceHttps(next)
                        continue
                    }
                    break
                }

                val conn2 = conn!!
                // Only 200 counts as success. Any other final status, such as 206 or 404, gives an
                // "HTTP <code>" error envelope.
                if (conn2.responseCode != HttpURLConnection.HTTP_OK) {
                    val errCode = conn2.responseCode
                    conn2.errorStream?.close()
                    return@async createErrorResponse("HTTP $errCode downloading file")
                }

                // The length is -1 when the server sent no Content-Length. contentLengthLong needs
                // API 24; older releases use the int form.
                val expected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    conn2.contentLengthLong // -1 if unknown
                } else {
                    conn2.contentLength.toLong()
                }

                // Download to a temp file, then rename
                val tmp = File(destFile.absolutePath + ".part")

                // Per-file lock to serialize writes
                val lock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // computeIfAbsent creates the lock atomically on API 24 and above. Older
                    // releases get the same effect by synchronizing on the map.
                    locks.computeIfAbsent(fileName) { ReentrantLock() }
                } else {
                    synchronized(locks) { locks.getOrPut(fileName) { ReentrantLock() } }
                }

                // Writing the temp file, checking its size and moving it all happen under the
                // per-name lock. Two downloads to the same name therefore never write or rename at
                // the same time.
                lock.withLock {
                    // Bytes are copied in chunks and counted as they go. The count, not the file
                    // size on disk, is what the length check uses.
                    val written = conn2.inputStream.use { input ->
                        FileOutputStream(tmp).use { output ->
                            val buf = ByteArray(BUFFER_SIZE)
                            var total = 0L
                            while (true) {
                                val r = input.read(buf)
                                if (r == -1) break
                                output.write(buf, 0, r)
                                total += r
                            }
                            output.flush()
                            total
                        }
                    }

                    // The check only runs when a positive length was declared. For example, a
                    // declared 1048576 with 1040000 written deletes the temp file and returns an
                    // error; with -1 there is no check.
                    if (expected > 0 && expected != written) {
                        tmp.delete()
                        return@async createErrorResponse(
                            "Size mismatch: expected $expected, wrote $written"
                        )
                    }

                    // An existing destination is removed first, because renameTo may refuse to
                    // overwrite it.
                    if (destFile.exists()) destFile.delete()
                    // If the rename fails, for example across filesystems, the temp file is copied
                    // into place and then deleted. The destination ends up with the same bytes
                    // either way.
                    if (!tmp.renameTo(destFile)) {
                        FileInputStream(tmp).use { fis ->
                            FileOutputStream(destFile).use { fos ->
                                val b = ByteArray(BUFFER_SIZE)
                                while (true) {
                                    val r = fis.read(b)
                                    if (r == -1) break
                                    fos.write(b, 0, r)
                                }
                                fos.flush()
                            }
                        }
                        tmp.delete()
                    }

                    Log.d(TAG, "Downloaded $written bytes to ${destFile.absolutePath}")

                    // conn2.url is the URL after the final hop, so it can differ from the URL the
                    // caller passed.
                    createSuccessResponse(JSONObject().apply {
                        put("url", conn2.url.toString())
                        put("path", fileName)
                        put("absolutePath", destFile.absolutePath)
                        put("bytesWritten", written)
                        // contentLength is present only when the server declared one. bytesWritten
                        // is always present.
                        if (expected >= 0) put("contentLength", expected)
                        put("mimeType", conn2.contentType ?: "")
                        put("lastModified", destFile.lastModified())
                    })
                }

            } catch (e: IOException) {
                Log.e(TAG, "Download failed for url=$url, file=$fileName", e)
                val msg = e.message.orEmpty()
                // Cleartext failures get a message of their own. Other IO failures pass their
                // exception text through.
                return@async if (msg.contains("Cleartext HTTP traffic", ignoreCase = true)) {
                    createErrorResponse("Blocked cleartext HTTP. Use HTTPS or allow cleartext via networkSecurityConfig.")
                } else createErrorResponse("Download failed: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Download failed for url=$url, file=$fileName", e)
                return@async createErrorResponse("Download failed: ${e.message}")
            } finally {
                // Disconnecting and clearing the inflight entry run on every exit path, including
                // errors and early returns inside the coroutine.
                try { conn?.disconnect() } catch (_: Exception) {}
                // Ensure de-dup map is cleared even on error
                inflight.remove(fileName)
            }
        }

        // Store the deferred so concurrent callers coalesce onto it
        val existing = inflight.putIfAbsent(fileName, deferred)
        // putIfAbsent decides which deferred is stored. If another call stored one first, this
        // caller waits on that one instead.
        val winner = existing ?: deferred

        // If there was an existing entry (another caller won), reuse it
        return try {
            // Blocks the calling bridge thread until the chosen download finishes, so JavaScript
            // receives the final envelope rather than a pending state.
            runBlocking { winner.await() }
        } catch (t: Throwable) {
            createErrorResponse("Download failed: ${t.message}")
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this same
            // deferred. A newer download stored under the name afterwards is left in place.
            if (winner.isCompleted) {
                inflight.remove(fileName, winner)
            }
        }
    }

    /**
     * Returns a bare string, not an envelope, so callers check for the literal text.
     */
    @JavascriptInterface
    fun testBridge(): String {
        Log.d(TAG, "testBridge called")
        return "Bridge is working!"
    }

    /**
     * Deletes APP_TOKEN only when the backend does not report the token as authorized. A missing
     * or blank file gives a success envelope without any network call.
     */
    @JavascriptInterface
    fun clearToken(): String {
        return try {
            val tokenFile = File(appDataDir, "APP_TOKEN")
            if (tokenFile.exists()) {
                // Read current token content
                val tokenContent = tokenFile.readText()
                if (tokenContent.isNotBlank()) {
                    // Extract token from JSON structure
                    val appToken = try {
                        // A stored JSON object must contain appToken. If parsing fails, the legacy
                        // branch uses the raw text instead.
                        val jsonObj = JSONObject(tokenContent)
                        jsonObj.getString("appToken")
                    } catch (e: Exception) {
                        // Handle legacy format where token was stored directly
                        tokenContent.split(".").firstOrNull() ?: tokenContent
                    }
                    
                    // Check token validity with backend
                    val url = URL("$API_BASE_URL?command=authStatus")
                    // The request goes to the authStatus command with the token as a bearer
                    // authorization header, and it allows 10 seconds each to connect and to read.
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("authorization", "Bearer $appToken")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    
                    val responseCode = connection.responseCode
                    // The body is read on both success and error statuses, because the authorized
                    // flag is taken from whichever body comes back.
                    val responseText = if (responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    }
                    
                    // Check if token is valid
                    val authResponse = JSONObject(responseText)
                    // A missing flag counts as not authorized, so an error body without it leads
                    // to the token being deleted.
                    val isAuthorized = authResponse.optBoolean("authorized", false)
                    
                    // Throwing here routes the valid-token case to the IllegalStateException
                    // handler, which returns an error envelope and leaves the file in place.
                    if (isAuthorized) {
                        // Token is still valid, do not clear it
                        throw IllegalStateException("Token is valid, cannot clear")
                    } else {
                        // Token is invalid, safe to clear
                        tokenFile.delete()
                        Log.d(TAG, "Cleared invalid token")
                        createSuccessResponse("Token cleared")
                    }
                } else {
                    createSuccessResponse("Token is empty")
                }
            } else {
                createSuccessResponse("No token to clear")
            }
        } catch (e: IllegalStateException) {
            // Token is valid, cannot clear
            Log.d(TAG, "Token validation failed: ${e.message}")
            // This is the only path that keeps the file: the backend explicitly reported
            // authorized as true.
            createErrorResponse(e.message ?: "Token is valid")
        } catch (e: Exception) {
            Log.e(TAG, "Error validating/clearing token", e)
            // If the check fails, clear the token anyway
            try {
                // Any other failure also deletes the token. For example, a network timeout or an
                // empty error body, whose JSON parse throws, both end in "Token cleared due to
                // validation error".
                val tokenFile = File(appDataDir, "APP_TOKEN")
                tokenFile.delete()
                createSuccessResponse("Token cleared due to validation error")
            } catch (deleteError: Exception) {
                createErrorResponse("Failed to clear token: ${deleteError.message}")
            }
        }
    }

    /**
     * Returns the stored token object in data, normalized to JSON whatever format is on disk.
     */
    @JavascriptInterface
    fun getToken(): String {
        return try {
            val tokenFile = File(appDataDir, "APP_TOKEN")
            if (!tokenFile.exists()) {
                Log.d(TAG, "APP_TOKEN not found")
                // A missing file is reported as success with an empty string, so callers must
                // treat "" as no token rather than expecting an error.
                return createSuccessResponse("")
            }
            
            val tokenContent = tokenFile.readText()
            
            // Try to parse as JSON first (new format)
            val tokenData = try {
                // Stored JSON is returned exactly as written, with whatever fields it holds.
                JSONObject(tokenContent)
            } catch (e: Exception) {
                // Handle legacy format where token was stored as plain text
                JSONObject().apply {
                    // Plain-text tokens are wrapped in an object. For example, "abc.def.ghi"
                    // becomes {"appToken":"abc","createdTime":0}, so a createdTime of 0 marks a
                    // converted legacy value.
                    put("appToken", tokenContent.split(".").firstOrNull() ?: tokenContent)
                    put("createdTime", 0)
                }
            }
            
            Log.d(TAG, "Successfully read APP_TOKEN")
            createSuccessResponse(tokenData)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read APP_TOKEN", e)
            createErrorResponse("Failed to read APP_TOKEN: ${e.message}")
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception reading APP_TOKEN ", e)
            createErrorResponse("Access denied: ${e.message}")
        }
    }

    /**
     * On success, returns a bare "latitude,longitude" string such as "52.52,13.405". Failures
     * return a JSON error envelope, so callers must handle both forms.
     */
    @JavascriptInterface
    fun getCurrentLocation(): String {
        return try {
            // Either fine or coarse permission is enough. Only when both are missing is an error
            // returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED && 
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
                return createErrorResponse("Location permissions not granted")
            }

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            
            // At least one of the GPS and network providers must be enabled. Otherwise no fix can
            // be requested.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return createErrorResponse("Location services are disabled")
            }

            var location: Location? = null
            val latch = CountDownLatch(1)
            val timeout = 10000L // 10 seconds timeout

            // Try to get last known location first
            try {
                val lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                
                // The smaller accuracy value is the tighter estimate. For example, GPS at 12 m and
                // network at 30 m picks the GPS fix.
                location = when {
                    lastGpsLocation != null && lastNetworkLocation != null -> {
                        // Return the more accurate one
                        if (lastGpsLocation.accuracy < lastNetworkLocation.accuracy) lastGpsLocation 
                        else lastNetworkLocation
                    }
                    lastGpsLocation != null -> lastGpsLocation
                    lastNetworkLocation != null -> lastNetworkLocation
                    else -> null
                }
                
                // If we have a recent location (less than 2 minutes old), use it
                val maxAge = 2 * 60 * 1000L // 2 minutes
                // A cached fix younger than 120000 ms (2 minutes) is returned immediately without
                // requesting updates. For example, a fix taken 90 seconds ago is used.
                if (location != null && System.currentTimeMillis() - location.time < maxAge) {
                    Log.d(TAG, "Using cached location: ${location.latitude},${location.longitude}")
                    return "${location.latitude},${location.longitude}"
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception getting last known location", e)
            }

            // Request fresh location update
            val locationListener = object : LocationListener {
                // Keeps the more accurate of the current and the new fix. Updates from both
                // providers feed this one listener.
                override fun onLocationChanged(newLocation: Location) {
                    if (location == null || newLocation.accuracy < location!!.accuracy) {
                        location = newLocation
                    }
                    // The first update from either provider releases the waiting thread. Later
                    // updates before removeUpdates can still replace the fix.
                    latch.countDown()
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }

            try {
                // Request from both providers; updates arrive on the main looper while this thread waits
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Callbacks are delivered on the main looper, so this wait only receives them
                    // when the calling thread is not the main thread. Bridge calls run on a
                    // WebView background thread.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener, Looper.getMainLooper())
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener, Looper.getMainLooper())
                }

                // Wait for location update
                latch.await(timeout, TimeUnit.MILLISECONDS)
                
                // Clean up
                locationManager.removeUpdates(locationListener)
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception requesting location updates", e)
                return createErrorResponse("Location access denied")
            }

            // If no update arrives within 10 seconds, a stale cached fix from above is still
            // returned when one existed. Only when there is no fix at all does the call fail.
            return location?.let {
                val locationString = "${it.latitude},${it.longitude}"
                Log.d(TAG, "Returning location: $locationString")
                locationString
            } ?: createErrorResponse("Unable to determine location")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current location", e)
            return createErrorResponse("Location error: ${e.message}")
        }
    }

    /**
     * Returns the bare string "active" or "inactive", never an envelope. Any failure counts as
     * "inactive".
     */
    @JavascriptInterface
    fun getAppActiveOrInactive(): String {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningProcesses = activityManager.runningAppProcesses
            
            // Check if our app is currently in the foreground
            var isInForeground = false
            
            if (runningProcesses != null) {
                for (processInfo in runningProcesses) {
                    if (processInfo.processName == context.packageName) {
                        // In this first pass, only the foreground and visible importance levels
                        // count as active. The first process entry whose name equals the package
                        // name decides the result.
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                            processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            isInForeground = true
                        }
                        Log.d(TAG, "App state: ${if (isInForeground) "active" else "inactive"} (importance: ${processInfo.importance})")
                        return if (isInForeground) "active" else "inactive"
                    }
                }
            }
            
            // Fallback: check our own process by PID
            val myPid = android.os.Process.myPid()
            // The fallback matches by process ID, which covers a process whose name differs from
            // the package name.
            if (runningProcesses != null) {
                for (processInfo in runningProcesses) {
                    if (processInfo.pid == myPid) {
                        // Lower importance values mean more in the foreground. This comparison
                        // also counts levels between foreground and visible that the name-based
                        // pass treats as inactive.
                        isInForeground = processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                        Log.d(TAG, "App state: ${if (isInForeground) "active" else "inactive"} (PID check, importance: ${processInfo.importance})")
                        return if (isInForeground) "active" else "inactive"
                    }
                }
            }
            
            // Reached when the process list is null or contains neither a name match nor a PID
            // match.
            Log.d(TAG, "App state: inactive (fallback)")
            "inactive"
        } catch (e: Exception) {
            Log.e(TAG, "Failed to determine app state", e)
             "inactive"
        }
    }

    /**
     * Returns a success envelope with a fixed message and changes neither APP_TOKEN nor any other
     * stored state.
     */
    @JavascriptInterface
    fun rotateToken(): String {
        Log.d(TAG, "rotateToken called - placeholder implementation")
        return createSuccessResponse("Token rotation not implemented yet")
    }

    fun getBridgeName(): String = BRIDGE_NAME

    /**
     * Uploads a geo trace file directly to S3 storage and then deletes it locally
     * @param fileName The name of the geo trace file to upload and delete
     * @return Success/error response with upload status
     */
    @JavascriptInterface
    fun uploadGeoTraceFile(fileName: String): String {
        // Timing starts before validation, so the logged duration includes the file read, the
        // credential fetch and the upload.
        val startTime = System.currentTimeMillis()
        return try {
            Log.d(TAG, "Starting upload for file: $fileName")
            
            // Validate filename
            if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                // Only names directly inside appDataDir are accepted, the same rule as writeFile.
                return createErrorResponse("Invalid filename: $fileName")
            }

            // Check if file exists
            val file = File(appDataDir, fileName)
            if (!file.exists()) {
                Log.e(TAG, "File not found: $fileName")
                return createErrorResponse("File not found: $fileName")
            }
            
            // Get file size for logging
            val fileSize = file.length()
            // Empty files are refused before any credentials are fetched.
            if (fileSize == 0L) {
                Log.e(TAG, "File is empty: $fileName")
                return createErrorResponse("File is empty: $fileName")
            }
            Log.d(TAG, "File size: $fileSize bytes")
            
            val tokenFile = File(appDataDir, "APP_TOKEN")
            // Only the token's existence and non-blank content are checked here. Its value is not
            // sent with the upload.
            val token = if (tokenFile.exists()) {
                tokenFile.readText()
            } else {
                return createErrorResponse("No authentication token available")
            }
            
            if (token.isBlank()) {
                return createErrorResponse("Authentication token is empty")
            }

            // Get S3 credentials
            Log.d(TAG, "Fetching S3 credentials...")
            // A null result stops the upload with an error envelope. Whatever the manager does
            // internally happens on this calling thread.
            val s3Credentials = credentialsManager.getS3Credentials()
            if (s3Credentials == null) {
                Log.e(TAG, "Failed to get S3 credentials")
                return createErrorResponse("Failed to get S3 credentials")
            }

            // getString throws if bucket, region, prefix or either key is missing, and the generic
            // handler reports that as "Upload failed". Only sessionToken is optional.
            val bucket = s3Credentials.getString("bucket")
            val region = s3Credentials.getString("region")
            val prefix = s3Credentials.getString("prefix")
            val accessKeyId = s3Credentials.getString("accessKeyId")
            val secretAccessKey = s3Credentials.getString("secretAccessKey")
            val sessionToken = s3Credentials.optString("sessionToken", "")
            
            Log.d(TAG, "S3 bucket: $bucket, region: $region, prefix: $prefix")
            
            // Read file content
            val fileContent = file.readText()

            // Upload to S3
            val credentials: AWSCredentials = if (sessionToken.isNotEmpty()) {
                // When a session token is present, temporary session credentials are used.
                // Otherwise a plain key pair is used.
                BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken)
            } else {
                BasicAWSCredentials(accessKeyId, secretAccessKey)
            }
            
            val s3Client = AmazonS3Client(credentials).apply {
                setEndpoint("https://s3.$region.amazonaws.com")
            }

            // S3 object key with prefix
            val s3Key = "$prefix$fileName"
            // The key is the prefix and name joined as-is. For example, prefix "traces/" and
            // "t1.json" give "traces/t1.json"; with no trailing slash on the prefix, the two run
            // together.
            Log.d(TAG, "Uploading to S3: s3://$bucket/$s3Key")
            
            val metadata = ObjectMetadata().apply {
                contentType = "application/json"
                // The content length is the UTF-8 byte count of the text actually sent. The
                // file-size metadata below comes from the file on disk.
                contentLength = fileContent.toByteArray().size.toLong()
                addUserMetadata("original-filename", fileName)
                // The timestamp is formatted in UTC with milliseconds, for example
                // "2030-01-02T03:04:05.678Z" style.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                addUserMetadata("upload-timestamp", dateFormat.format(Date()))
                addUserMetadata("file-size", fileSize.toString())
            }

            // The body is read from the in-memory string, so the whole file is held in memory
            // during the upload.
            val putRequest = PutObjectRequest(
                bucket, 
                s3Key, 
                fileContent.byteInputStream(),
                metadata
            )

            // Upload the file
            s3Client.putObject(putRequest)
            
            // Reached only after putObject returns without throwing.
            val uploadTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "Upload successful in ${uploadTime}ms: $fileName")

            // Delete the local file after successful upload
            if (file.delete()) {
                // A failed local delete is only logged. The upload still reports success, and the
                // file stays on disk.
                Log.d(TAG, "Local file deleted: $fileName")
            } else {
                Log.w(TAG, "Failed to delete local file: $fileName")
                // Don't fail the whole operation if delete fails
            }

            // Return minimal success response
            val responseData = JSONObject().apply {
                // The data field holds its own success flag, so the response nests as
                // {"success":true,"data":{"success":true}}.
                put("success", true)
            }

            createSuccessResponse(responseData)

        } catch (e: AmazonServiceException) {
            // AmazonServiceException extends AmazonClientException, so it must be caught first to
            // report the service's own error message.
            Log.e(TAG, "AWS service error uploading file: $fileName", e)
            createErrorResponse("Upload failed: AWS error - ${e.errorMessage}")
            
        } catch (e: AmazonClientException) {
            Log.e(TAG, "AWS client error uploading file: $fileName", e)
            createErrorResponse("Upload failed: Network error - ${e.message}")
            
        } catch (e: IOException) {
            Log.e(TAG, "IO error uploading file: $fileName", e)
            createErrorResponse("Upload failed: File read error - ${e.message}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error uploading file: $fileName", e)
            createErrorResponse("Upload failed: ${e.message}")
        }
    }

    // Content Discovery Methods

    /**
     * Sets the WebView used by content discovery
     */
    fun setWebViewForContentDiscovery(webView: WebView) {
        // Not callable from JavaScript. The first call here also triggers lazy creation of the
        // discovery manager.
        contentDiscoveryManager.setWebView(webView)
    }

    /**
     * Initializes the content discovery manager with AWS credentials
     * @param configJson JSON configuration for the content discovery manager
     * @return Success/error response with initialization status
     */
    @JavascriptInterface
    fun initializeContentDiscovery(configJson: String): String {
        // Reads bucket and base path from the config and passes them, with freshly fetched S3
        // credentials, to the discovery manager. Malformed JSON gives an error envelope.
        return try {
            val config = JSONObject(configJson)
            // Missing keys fall back to the defaults "geo-content-store" and "cells". Passing "{}"
            // therefore uses both defaults.
            val s3Bucket = config.optString("s3Bucket", "geo-content-store")
            val basePath = config.optString("basePath", "cells")
            
            // Get S3 credentials from CredentialsManager
            val credentials = credentialsManager.getS3Credentials()
                ?: return createErrorResponse("Failed to get S3 credentials")
            
            // The manager's return string is passed through unchanged as this method's response.
            contentDiscoveryManager.initializeWithCredentials(credentials, s3Bucket, basePath)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize content discovery", e)
            createErrorResponse("Failed to initialize content discovery: ${e.message}")
        }
    }

    /**
     * Discovers content based on geographic location and filters
     * @param requestJson JSON string with discovery request parameters
     * @return Response from the content discovery manager
     */
    @JavascriptInterface
    fun discoverContent(requestJson: String): String {
        // Needs latitude and longitude in the request. If the manager has not been set up, it
        // first initializes with default settings.
        return try {
            // Auto-initialize if needed
            if (!contentDiscoveryManager.isInitialized()) {
                Log.d(TAG, "Auto-initializing content discovery")
                // Automatic setup uses "{}", so the bucket and base path are the defaults from
                // initializeContentDiscovery.
                val initResult = initializeContentDiscovery("{}")
                val initJson = JSONObject(initResult)
                // A failed setup envelope is returned to the caller as-is, and no discovery is
                // attempted.
                if (!initJson.getBoolean("success")) {
                    return initResult
                }
            }

            val request = JSONObject(requestJson)
            // getDouble throws when latitude or longitude is missing or not numeric, and that
            // becomes an error envelope.
            val latitude = request.getDouble("latitude")
            val longitude = request.getDouble("longitude")
            // The radius defaults to 5000 meters when it is absent.
            val radiusMeters = request.optDouble("radiusMeters", 5000.0)
            
            val filters = mutableMapOf<String, String>()
            if (request.has("filters")) {
                val filtersJson = request.getJSONObject("filters")
                // Every filter value is read as a string. The map passed on keeps the keys exactly
                // as sent.
                filtersJson.keys().forEach { key ->
                    filters[key] = filtersJson.getString(key)
                }
            }
            
            Log.d(TAG, "Discovering content at ($latitude, $longitude) with radius $radiusMeters meters")
            
            // The manager's string response is returned unchanged.
            contentDiscoveryManager.discoverContent(latitude, longitude, radiusMeters, filters)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to discover content", e)
            createErrorResponse("Failed to discover content: ${e.message}")
        }
    }

    /**
     * Lists all available methods in this bridge
     * This is a debugging helper to find the correct method names
     */
    @JavascriptInterface
    fun listMethods(): String {
        return try {
            // Only annotated methods are listed, so private helpers and getBridgeName are left
            // out. Overloads appear separately; for example, listFiles is counted twice, once with
            // zero parameters and once with one.
            val methods = javaClass.declaredMethods
                .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
                .map { method ->
                    JSONObject().apply {
                        put("name", method.name)
                        put("parameterCount", method.parameterCount)
                        put("parameters", JSONArray(method.parameterTypes.map { it.simpleName }))
                        put("returnType", method.returnType.simpleName)
                    }
                }
            
            val result = JSONObject().apply {
                put("bridgeName", BRIDGE_NAME)
                put("totalMethods", methods.size)
                put("methods", JSONArray(methods))
                // This is a fixed literal list, written here as given rather than read from the
                // WebView's registered interfaces.
                put("availableAs", JSONArray(listOf("AndroidBridge", "chanvasBridge", "bridge")))
            }
            
            Log.d(TAG, "Listed ${methods.size} available methods")
            createSuccessResponse(result)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list methods", e)
            createErrorResponse("Failed to list methods: ${e.message}")
        }
    }
}

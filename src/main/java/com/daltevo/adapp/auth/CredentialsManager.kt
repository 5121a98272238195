package com.daltevo.adapp.auth

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches S3 credentials from the backend with the app token as a Bearer token.
 */
class CredentialsManager(private val context: Context) {

    companion object {
        private const val TAG = "CredentialsManager"
        private const val API_BASE_URL = "https://api.backend-service.example/prod"
    }

    /**
     * Returns bucket, region, prefix, accessKeyId, secretAccessKey and an optional sessionToken,
     * or null when there is no token or the backend does not answer with them.
     */
    fun getS3Credentials(): JSONObject? {
        var connection: HttpURLConnection? = null
        return try {
            val appToken = readAppToken() ?: return null
            connection = URL("$API_BASE_URL?command=getS3Credentials").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("authorization", "Bearer $appToken")
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Credentials request failed: HTTP ${connection.responseCode}")
                return null
            }
            val credentials = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            for (key in listOf("bucket", "region", "prefix", "accessKeyId", "secretAccessKey")) {
                if (!credentials.has(key)) return null
            }
            credentials
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get S3 credentials", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /** The token in filesDir/APP_TOKEN: JSON appToken, or the legacy plain form. */
    private fun readAppToken(): String? {
        val tokenFile = File(context.filesDir, "APP_TOKEN")
        if (!tokenFile.exists()) return null
        val content = tokenFile.readText()
        if (content.isBlank()) return null
        return try {
            JSONObject(content).getString("appToken")
        } catch (e: Exception) {
            content.split(".").firstOrNull() ?: content
        }
    }
}

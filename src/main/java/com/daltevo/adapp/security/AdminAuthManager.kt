/*
 * Holds one process-wide instance that checks a passkey against a stored SHA-256 hex digest and
 * issues short-lived sessions. authorizeAdmin stores a random session id with its start time in a
 * concurrent map and schedules its removal after sessionTimeout. isCurrentlyAuthorized accepts an
 * id only while it is still in that map and younger than the timeout. The class also reports and
 * requests device-admin status through DevicePolicyManager.
 */
package com.daltevo.adapp.security

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class AdminAuthManager private constructor(private val context: Context) {
    private val devicePolicyManager by lazy {
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }
    
    private val componentName by lazy {
        ComponentName(context, DeviceAdminReceiver::class.java)
    }
    
    private val authorizedSessions = ConcurrentHashMap<String, Long>()
    private val secureRandom = SecureRandom()
    /**
     * The value is 5 × 60 × 1000 = 300000 ms, used both for the age check and for the cleanup
     * delay.
     */
    private val sessionTimeout = 5 * 60 * 1000L // 5 minutes
    
    companion object {
        @Volatile
        private var instance: AdminAuthManager? = null
        private const val ADMIN_PASSKEY_HASH = "5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8"
        
        fun getInstance(context: Context): AdminAuthManager {
            // The first unsynchronized read skips the lock once the instance exists. The second
            // check inside the lock stops two threads from both constructing one. The application
            // context is stored so the singleton holds no activity.
            return instance ?: synchronized(this) {
                instance ?: AdminAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    fun isDeviceAdmin(): Boolean {
        return devicePolicyManager.isAdminActive(componentName)
    }
    
    fun requestDeviceAdmin() {
        if (!isDeviceAdmin()) {
            // NEW_TASK is needed because the stored context is the application context, not an
            // activity.
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName)
                putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Required for app management")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
    
    fun authorizeAdmin(passkey: String): String? {
        // On a match, a new random session is recorded with its start time and its id returned
        // for isCurrentlyAuthorized; null on a wrong passkey.
        if (hashPasskey(passkey) == ADMIN_PASSKEY_HASH) {
            val sessionId = generateSessionId()
            authorizedSessions[sessionId] = System.currentTimeMillis()
            scheduleSessionCleanup(sessionId)
            return sessionId
        }
        return null
    }
    
    fun isCurrentlyAuthorized(sessionId: String): Boolean {
        val timestamp = authorizedSessions[sessionId] ?: return false
        // Age is checked as well as presence, so a session still in the map before cleanup runs is
        // refused. For example, start 1000 and now 301000 gives 300000, which is not less than
        // 300000, so the result is false.
        return (System.currentTimeMillis() - timestamp) < sessionTimeout
    }
    
    private fun generateSessionId(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        // 32 random bytes, each written as two hex digits, give a 64-character id.
        return bytes.joinToString("") { "%02x".format(it) }
    }
    
    // SHA-256 of the UTF-8 passkey as lowercase hex
    private fun hashPasskey(passkey: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(passkey.toByteArray())
            .fold("") { str, byte -> str + "%02x".format(byte) }
    }
    
    private fun scheduleSessionCleanup(sessionId: String) {
        // Removal runs on the main thread after the timeout. The concurrent map keeps this removal
        // from conflicting with writes made on the calling thread.
        Handler(Looper.getMainLooper()).postDelayed({
            authorizedSessions.remove(sessionId)
        }, sessionTimeout)
    }
}

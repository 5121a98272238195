/*
 * Tests the answers of the page-facing bridge. Most calls return JSON text with a success flag and
 * data; data() unwraps a success and refused() asserts a failure. The tests cover file calls
 * confined to filesDir with single-segment names, device info and permission status following
 * granted permissions, current location from a recent fix or a fresh update, app state from
 * process importance, and the bridge's description of itself.
 */
package com.daltevo.adapp.bridge

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.daltevo.adapp.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = TestApp()
    private val bridge = app.bridge

    /**
     * Returns data as org.json gives it back, which may be a String, Boolean, JSONObject or
     * JSONArray; hence the casts below.
     */
    private fun data(response: String): Any = JSONObject(response).also { assertTrue(response, it.getBoolean("success")) }.get("data")
    private fun refused(response: String) = assertFalse(response, JSONObject(response).getBoolean("success"))

    @Test
    fun fileCallsWorkInFilesDirAndRefuseBadNames() {
        // appendFile adds to the existing content with no separator, giving "one two".
        data(bridge.writeFile("notes.txt", "one"))
        data(bridge.appendFile("notes.txt", " two"))
        assertEquals("one two", data(bridge.readFile("notes.txt")))
        assertEquals(true, data(bridge.fileExists("notes.txt")))
        data(bridge.createDirectory("media"))
        app.files.resolve("media/clip.mp4").writeText("x")

        // With a directory name listFiles lists that subdirectory; without one it lists filesDir
        // itself.
        assertEquals("clip.mp4", (data(bridge.listFiles("media")) as JSONObject).getJSONArray("files").getString(0))
        assertTrue((data(bridge.listFiles()) as JSONObject).getJSONArray("files").toString().contains("\"notes.txt\""))
        assertEquals("media", (data(bridge.listDirectories()) as JSONObject).getJSONArray("directories").getString(0))
        // An existing empty directory and a missing one both give an empty list, whereas readFile
        // on a missing file is refused.
        assertEquals(0, (data(bridge.listDirectories("media")) as JSONObject).getJSONArray("directories").length())
        assertEquals(0, (data(bridge.listDirectories("absent")) as JSONObject).getJSONArray("directories").length())

        data(bridge.deleteFile("notes.txt"))
        // media still holds clip.mp4 here, so deleteDirectory removes a non-empty directory.
        data(bridge.deleteDirectory("media"))
        assertFalse(app.files.resolve("media").exists() || app.files.resolve("notes.txt").exists())

        // Names with a slash, a backslash or .. are refused. An empty directory name is refused
        // too, and so are targets that do not exist.
        refused(bridge.readFile("../secret"))
        refused(bridge.writeFile("a/b.txt", "x"))
        refused(bridge.appendFile("..", "x"))
        refused(bridge.deleteFile("/etc/passwd"))
        refused(bridge.fileExists("a\\b"))
        refused(bridge.listFiles("../.."))
        refused(bridge.listDirectories("../x"))
        refused(bridge.createDirectory("a/b"))
        refused(bridge.deleteDirectory(".."))
        refused(bridge.deleteDirectory(""))
        refused(bridge.readFile("missing.txt"))
        refused(bridge.deleteDirectory("missing"))
    }

    @Test
    fun deviceInfoAndPermissionsFollowGrantedPermissions() {
        // With nothing granted, every permission reads false, and device info puts "Permission
        // denied" in place of each value.
        val before = data(bridge.getPermissionsStatus()) as JSONObject
        assertFalse(before.getBoolean("READ_PHONE_STATE") || before.getBoolean("ACCESS_FINE_LOCATION"))
        val info = data(bridge.getDeviceInfo()) as JSONObject
        assertEquals("Permission denied", info.getJSONArray("imeiNumbers").getString(0))
        assertEquals("Permission denied", info.getString("phoneNumber"))

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        val after = data(bridge.getPermissionsStatus()) as JSONObject
        assertTrue(after.getBoolean("READ_PHONE_STATE") && after.getBoolean("ACCESS_FINE_LOCATION"))
        // Each permission is reported on its own, so coarse stays false even though fine was
        // granted.
        assertFalse(after.getBoolean("ACCESS_COARSE_LOCATION"))
        assertTrue((data(bridge.getDeviceInfo()) as JSONObject).getJSONArray("imeiNumbers").length() > 0)
    }

    @Test
    fun currentLocationComesFromRecentLastKnownLocationOrAFreshUpdateWhenPermitted() {
        assertEquals("Location permissions not granted", JSONObject(bridge.getCurrentLocation()).getString("error"))

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // No recent location: the call, on a thread of its own as the page's calls are, waits for an update
        val fresh = Executors.newSingleThreadExecutor().submit<String> { bridge.getCurrentLocation() }
        // The loop feeds updates until the call returns or 5 seconds pass. Idling the main looper
        // delivers each update to listeners registered on it.
        val deadline = System.currentTimeMillis() + 5000
        while (!fresh.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35 })
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // The answer is plain "latitude,longitude" text, not JSON.
        assertEquals("48.85,2.35", fresh.get())

        // A last known location stamped with the current time counts as recent, so the call
        // returns it without waiting for an update.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.97; longitude = 77.59; accuracy = 5f; time = System.currentTimeMillis()
        })
        assertEquals("12.97,77.59", bridge.getCurrentLocation())
    }

    @Test
    fun appStateFollowsProcessImportance() {
        val manager = shadowOf(app.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // A single process entry for the app, matched by its package name.
        fun process(importance: Int) = listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.activity.packageName; this.importance = importance
        })
        manager.setProcesses(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))
        // Foreground importance reads as "active" and cached importance as "inactive".
        assertEquals("active", bridge.getAppActiveOrInactive())
        manager.setProcesses(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED))
        assertEquals("inactive", bridge.getAppActiveOrInactive())
    }

    @Test
    fun bridgeDescribesItself() {
        assertEquals("Bridge is working!", bridge.testBridge())
        assertEquals("AndroidBridge", bridge.getBridgeName())
        val listed = data(bridge.listMethods()) as JSONObject
        val methods = listed.getJSONArray("methods")
        // totalMethods equals the number of listed methods.
        assertEquals(listed.getInt("totalMethods"), methods.length())
        val writeFile = (0 until methods.length()).map { methods.getJSONObject(it) }.first { it.getString("name") == "writeFile" }
        // Parameter types are given by simple name, one per parameter in order.
        assertEquals(JSONArray(listOf("String", "String")).toString(), writeFile.getJSONArray("parameters").toString())
        // getBridgeName is left out of the list even though the page can call it.
        assertFalse((0 until methods.length()).any { methods.getJSONObject(it).getString("name") == "getBridgeName" })
    }
}

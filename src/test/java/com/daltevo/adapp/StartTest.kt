/*
 * Robolectric tests of MainActivity's start-up, its WebView clients and BootReceiver. Each test
 * builds the app through TestApp and inspects the shadowed WebView, activity and toasts.
 * ConfigAssets is installed only where a test asks for it: it replaces the config.json asset with
 * the text held in its companion, or makes the file missing when that text is null. The tests pin
 * down the loaded URL and bridge registration, the permission prompts, the rule that only the
 * content origin gets device access and in-WebView navigation, local video serving, and which
 * broadcasts open the app.
 */
package com.daltevo.adapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import com.daltevo.adapp.receivers.BootReceiver
import com.daltevo.adapp.services.BackgroundService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsTargetUrlRegistersBridgeAndStartsService() {
        val app = TestApp()
        val webView = shadowOf(app.webView)

        // Start-up loads the target page with inApp=1 in its query.
        assertEquals("https://web.adapp.example/app?inApp=1", webView.lastLoadedUrl)
        // The same bridge object is also registered under chanvasBridge, besides the name TestApp
        // fetches it by.
        assertSame(app.bridge, webView.getJavascriptInterface("chanvasBridge"))
        assertEquals("Bridge is working!", app.bridge.testBridge())
        // Start-up keeps the screen on, starts BackgroundService, and asks for fine and coarse
        // location in one request.
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(BackgroundService::class.java.name, shadowOf(app.activity).nextStartedService.component!!.className)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    @Config(shadows = [ConfigAssets::class])
    fun testModeLoadsLocalPageAndUnreadableConfigLoadsFallback() {
        // With loadTestsByDefault true, the bundled test page loads instead of targetUrl.
        ConfigAssets.config = """{"targetUrl":"https://web.adapp.example/app?x=1","loadTestsByDefault":true}"""
        assertEquals("file:///android_asset/test-html/index.html", shadowOf(TestApp().webView).lastLoadedUrl)

        // A null config makes open throw FileNotFoundException, and the activity then loads the
        // fallback index.html with inApp=1.
        ConfigAssets.config = null
        assertEquals("https://web.adapp.example/index.html?inApp=1", shadowOf(TestApp().webView).lastLoadedUrl)
    }

    @Test
    fun permissionAnswersShowToastsAndAskForBackgroundLocation() {
        val app = TestApp()
        val fine = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Request code 1001 carries the answer to the foreground location request; each answer
        // shows a toast.
        app.activity.onRequestPermissionsResult(1001, fine, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Location permission denied. Geolocation features will not work.", ShadowToast.getTextOfLatestToast())

        // The permissions are granted in the shadow application as well, so permission checks
        // agree with the answer passed in.
        shadowOf(app.activity.application).grantPermissions(*fine)
        app.activity.onRequestPermissionsResult(1001, fine, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowToast.showedToast("Location permission granted. Please refresh the page to use geolocation."))
        // After a granted foreground answer, the activity asks for background location on its own.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions)

        app.activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Background location denied. App will only access location when active.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deviceAccessIsGrantedToContentOriginOnly() {
        val app = TestApp()
        // The app itself holds location access, so this test isolates the origin rule.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val chrome = shadowOf(app.webView).webChromeClient
        val answers = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers[origin] = allow }

        // Origins are compared as a whole: only the content origin is allowed, and any other
        // origin is answered false.
        chrome.onGeolocationPermissionsShowPrompt("https://web.adapp.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        assertEquals(mapOf("https://web.adapp.example" to true, "https://other.example" to false), answers)

        val own = FakePermissionRequest("https://web.adapp.example/")
        // Same host on another port is a different origin, so this camera request is denied.
        val other = FakePermissionRequest("https://web.adapp.example:8443/")
        chrome.onPermissionRequest(own)
        chrome.onPermissionRequest(other)
        assertEquals("granted", own.answer)
        assertEquals("denied", other.answer)
    }

    @Test
    fun onlyContentOriginPagesLoadInTheWebView() {
        val app = TestApp()
        val client = shadowOf(app.webView).webViewClient

        // false keeps the page in the WebView. true means the activity handled the URL, here by
        // starting an activity to view it.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, "https://web.adapp.example/next"))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://other.example/page"))
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(app.activity).nextStartedActivity.data)
    }

    @Test
    fun localVideosAreServedFromFilesDir() {
        val app = TestApp()
        File(app.files, "advideos").mkdirs()
        File(app.files, "advideos/ad1.mp4").writeBytes(byteArrayOf(1, 2, 3))
        val client = shadowOf(app.webView).webViewClient

        val https = client.shouldInterceptRequest(app.webView, FakeRequest("https://appassets.androidplatform.net/advideos/ad1.mp4"))
        assertArrayEquals(byteArrayOf(1, 2, 3), https!!.data.readBytes())
        val file = client.shouldInterceptRequest(app.webView, "file:///advideos/ad1.mp4")
        assertArrayEquals(byteArrayOf(1, 2, 3), file!!.data.readBytes())
        // The ?. accepts either a null response or one without data for a video that does not
        // exist.
        assertNull(client.shouldInterceptRequest(app.webView, FakeRequest("https://appassets.androidplatform.net/advideos/none.mp4"))?.data)
    }

    @Test
    fun bootReceiverOpensMainActivityForItsActionsOnly() {
        val context = RuntimeEnvironment.getApplication()
        val started = shadowOf(context)
        // nextStartedActivity consumes the intent it returns, so each pass of the loop checks only
        // the start made by its own broadcast.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED)) {
            BootReceiver().onReceive(context, Intent(action))
            assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component!!.className)
        }
        // Any other action starts nothing.
        BootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(started.nextStartedActivity)
    }

    /**
     * Records how the WebChromeClient answered; it asks only for video capture.
     */
    private class FakePermissionRequest(private val from: String) : PermissionRequest() {
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<out String>?) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /**
     * A plain GET subresource request whose URL is all that varies.
     */
    private class FakeRequest(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** Gives MainActivity another config.json, or none at all. */
@Implements(AssetManager::class)
class ConfigAssets : ShadowArscAssetManager14() {
    /**
     * Robolectric injects the AssetManager being shadowed here.
     */
    @RealObject
    private lateinit var real: AssetManager

    @Implementation
    fun open(fileName: String): InputStream {
        // Other assets go to AssetManager's own open through a @Direct reflector, which bypasses
        // this shadow so the call does not come back here.
        if (fileName != "config.json") return reflector(Opener::class.java, real).open(fileName)
        return config?.byteInputStream() ?: throw FileNotFoundException(fileName)
    }

    @ForType(AssetManager::class)
    interface Opener {
        @Direct
        fun open(fileName: String): InputStream
    }

    /**
     * Read when MainActivity opens config.json, so it must be set before TestApp is built.
     */
    companion object {
        var config: String? = null
    }
}

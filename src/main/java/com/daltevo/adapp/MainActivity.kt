/*
 * Hosts one full-screen WebView that loads either a configured site or bundled test pages, and
 * exposes a native bridge object to it under two JavaScript names. onCreate wires things in a
 * fixed order: bridge and auth manager first, then permission requests, WebView settings and
 * clients, and last the page load, which records the origin that later gates navigation,
 * geolocation and device-permission grants. Files in the app's internal advideos folder reach the
 * page through an HTTPS asset loader, and file URLs under /advideos/ are rewritten to it. Sign-in
 * results, including those arriving as deep links through onNewIntent, become DOM events
 * dispatched on the page's window.
 */
package com.daltevo.adapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader

import com.daltevo.adapp.auth.GoogleAuthManager
import com.daltevo.adapp.bridge.WebViewBridge
import com.daltevo.adapp.services.BackgroundService

import java.io.IOException

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    /**
     * These lateinit fields are assigned in onCreate, so onNewIntent, the auth callbacks and
     * onDestroy all depend on onCreate having run first; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var webViewBridge: WebViewBridge
    private lateinit var googleAuthManager: GoogleAuthManager
    
    // Origin of the content loaded at startup; device access is granted only to it
    private var contentOrigin: Uri? = null
    
    companion object {
        /**
         * The two request codes let onRequestPermissionsResult tell a foreground location request
         * from a background one. Both requestNecessaryPermissions and the geolocation prompt reuse
         * 1001.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        private const val BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 1002
        
        private fun mapFileAdvideosToAppAssets(uri: Uri): Uri? {
            val path = uri.path ?: return null
            if (!path.startsWith("/advideos/")) return null
            return Uri.Builder()
                .scheme("https")
                .authority("appassets.androidplatform.net")
                .path(path)
                .build()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep the screen on while this activity is visible
        webView = WebView(this)
        // The WebView is built in code rather than inflated from a layout, and it must exist
        // before the bridge and auth manager are created, because the auth manager receives a
        // reference to it.
        setContentView(webView)
        // The flag lasts only as long as this window, so the screen may sleep again once the
        // activity is gone.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Initialize WebView bridge
        webViewBridge = WebViewBridge(this)
        
        // Initialize Google Auth Manager with WebView reference
        googleAuthManager = GoogleAuthManager(this, webViewBridge, webView)
        
        // Enable WebView debugging for debuggable builds
        enableWebViewDebugging()
        
        // Request permissions if needed
        requestNecessaryPermissions()
        
        // Configure WebView
        setupWebView()
        
        // Load target URL from config
        loadTargetUrl()
        
        // Start background service
        BackgroundService.startService(this)
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later getIntent() returns this redirect, not the
        // launch intent.
        intent?.let { setIntent(it) }
        
        // Handle deep link from Google OAuth redirect
        val data: Uri? = intent?.data
        // Only the host and path are compared, not the scheme, so any scheme with this host and
        // path reaches the auth manager. Other deep links are ignored here.
        if (data != null && 
            data.host == "auth.adapp.example" && 
            data.path == "/chanvas/appreturn") {
            
            // Show toast
            Toast.makeText(this, "Deep link received", Toast.LENGTH_SHORT).show()
            
            // Handle the auth response
            googleAuthManager.handleAuthResponse(intent)
        }
    }
    
    /**
     * Initiate Google Sign-In flow
     */
    fun initiateGoogleSignIn(clientId: String) {
        // Each of the three outcomes is forwarded to the page as a window CustomEvent, so page
        // scripts must listen for googleAuthSuccess, googleAuthError and googleAuthCancelled to
        // learn the result.
        googleAuthManager.initiateSignIn(clientId, object : GoogleAuthManager.AuthCallback {
            override fun onAuthSuccess(accessToken: String, idToken: String?, userInfo: JSONObject?) {
                // Notify WebView via JavaScript that auth was successful
                notifyPageAuthSuccess(accessToken, userInfo)
            }
            
            override fun onAuthError(error: String) {
                // Notify WebView via JavaScript that auth failed
                notifyPageAuthError(error)
            }
            
            override fun onAuthCancelled() {
                // Notify WebView via JavaScript that auth was cancelled
                notifyPageAuthCancelled()
            }
        })
    }
    
    /**
     * Notify WebView of successful authentication
     */
    private fun notifyPageAuthSuccess(accessToken: String, userInfo: JSONObject?) {
        // userInfo is spliced in as a raw JSON object literal. When it is absent, the literal null
        // is inserted, so detail.userInfo is null on the page rather than undefined.
        val userInfoJson = userInfo?.toString() ?: "null"
        // JSONObject.quote wraps the token in double quotes and escapes quotes, backslashes and
        // control characters, so it stays one JavaScript string literal inside the generated
        // script.
        val js = """
            window.dispatchEvent(new CustomEvent('googleAuthSuccess', {
              detail: { success: true, accessToken: ${JSONObject.quote(accessToken)}, userInfo: $userInfoJson }
            }));
        """.trimIndent()
        // The null callback means the script's return value is discarded; only the dispatched
        // event matters.
        webView.evaluateJavascript(js, null)
    }
    
    /**
     * Notify WebView of authentication error
     */
    private fun notifyPageAuthError(error: String) {
        // The error text is quoted the same way as the token, so messages containing quotes or
        // line breaks cannot break out of the string.
        val js = """
            window.dispatchEvent(new CustomEvent('googleAuthError', {
              detail: { success: false, error: ${JSONObject.quote(error)} }
            }));
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
    
    /**
     * Notify WebView of authentication cancellation
     */
    private fun notifyPageAuthCancelled() {
        val js = """
            window.dispatchEvent(new CustomEvent('googleAuthCancelled', {
              detail: { success: false, cancelled: true }
            }));
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
    
    private fun setupWebView() {
        // Settings are applied before any URL is loaded, because loadTargetUrl runs after this
        // method in onCreate.
        webView.settings.apply {
            // Enable JavaScript
            javaScriptEnabled = true
            
            // Enable DOM storage
            domStorageEnabled = true
            
            // Enable loading images
            loadsImagesAutomatically = true
            
            // Disable multiple windows
            setSupportMultipleWindows(false)
            
            // Prevent JavaScript from opening windows automatically
            javaScriptCanOpenWindowsAutomatically = false
            
            // Set cache mode to ensure fresh content
            cacheMode = WebSettings.LOAD_NO_CACHE
            
            // Set user agent
            userAgentString = WebSettings.getDefaultUserAgent(this@MainActivity) + " AndroidWebViewApp/1.0"
            
            // Enable geolocation
            setGeolocationEnabled(true)
            // Geolocation decisions can be stored under the app's private files directory.
            setGeolocationDatabasePath(filesDir.path)
        }
        
        // Allow third-party cookies
        val cookieManager = CookieManager.getInstance()
        // Third-party cookie acceptance is set on this specific WebView, while setAcceptCookie
        // applies to the process-wide CookieManager.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        cookieManager.setAcceptCookie(true)
        
        // Add the bridge interface under both names
        webView.addJavascriptInterface(webViewBridge, "AndroidBridge")
        // The same bridge instance is registered under both names, so scripts calling either name
        // share its state. Injected objects become visible to JavaScript from the next page load,
        // which is why this runs before loadTargetUrl.
        webView.addJavascriptInterface(webViewBridge, "chanvasBridge")
        
        // Set the WebView reference for content URI discovery
        webViewBridge.setWebViewForContentDiscovery(webView)
        
        // Asset loader for serving filesDir/advideos via HTTPS
        val advideosDir = java.io.File(filesDir, "advideos")
        // Requests on the asset domain whose path starts with /advideos/ are served from
        // filesDir/advideos. The loader returns null for any other path, which lets the WebView
        // load it normally.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/advideos/", WebViewAssetLoader.InternalStoragePathHandler(this, advideosDir))
            .build()

        // Set WebViewClient to handle page loads
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps the navigation inside the WebView, and returning true cancels
            // it. A null URL is left to the WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Only the app's own content loads in the WebView, which carries the bridge;
                // other sites open in the browser
                val uri = Uri.parse(url ?: return false)
                // Until loadTargetUrl sets contentOrigin, this check is always false, so early
                // navigations would be sent out of the app.
                if (isContentOrigin(uri)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // No app can open it; it stays out of the WebView
                }
                // True is returned even when no activity could handle the intent, so such links go
                // nowhere instead of loading in the WebView.
                return true
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Page has finished loading
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Runs for every subresource and frame request. Returning null means the WebView
                // fetches the resource itself.
                val reqUri = request.url
                val scheme = reqUri.scheme
                // App assets via https://appassets.androidplatform.net/...
                if (scheme.equals("https", true) && reqUri.authority.equals("appassets.androidplatform.net", true)) {
                    return assetLoader.shouldInterceptRequest(reqUri)
                }
                // Map file:///advideos/... to https://appassets.../advideos/...
                if (reqUri.scheme.equals("file", true)) {
                    val path = reqUri.path
                    if (path != null && path.startsWith("/advideos/")) {
                        val mapped = mapFileAdvideosToAppAssets(reqUri)
                        if (mapped != null) return assetLoader.shouldInterceptRequest(mapped)
                    }
                }
                return null
            }

            // Older, string-based callback carrying the same mapping. When the path lies outside
            // /advideos/ or the URL is not on the asset domain, it defers to the superclass.
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                val uri = Uri.parse(url)
                if (uri.scheme.equals("https", true) && uri.authority.equals("appassets.androidplatform.net", true)) {
                    return assetLoader.shouldInterceptRequest(uri)
                }
                if (uri.scheme.equals("file", true)) {
                    val path = uri.path
                    if (path != null && path.startsWith("/advideos/")) {
                        val mapped = mapFileAdvideosToAppAssets(uri)
                        return if (mapped != null) assetLoader.shouldInterceptRequest(mapped) else null
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        
        // Set WebChromeClient to handle console messages, geolocation and permission requests
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks each message as handled, so page console output does not reach
            // logcat.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Suppress console messages from JavaScript
                return true
            }
            
            // Page geolocation is allowed only when the app already holds fine location and the
            // asking origin matches contentOrigin. The last argument, false, means the decision is
            // not remembered, so this prompt runs again on later requests.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Handle geolocation permission requests
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission already granted, allow the request for the app's own content
                    callback.invoke(origin, isContentOrigin(Uri.parse(origin)), false)
                } else {
                    // Request permission
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        LOCATION_PERMISSION_REQUEST_CODE
                    )
                    // For now, deny the request until permission is granted
                    callback.invoke(origin, false, false)
                }
            }
            
            // request.resources names what the page wants, such as camera or microphone, and all
            // of it is granted at once for a matching origin. Any other origin is refused
            // entirely.
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant permission requests coming from the app's own content
                if (isContentOrigin(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
    }
    
    private fun isContentOrigin(origin: Uri?): Boolean {
        val expected = contentOrigin ?: return false
        if (origin == null || !origin.scheme.equals(expected.scheme, true)) return false
        if (expected.scheme.equals("file", true)) return true
        return origin.host.equals(expected.host, true) && origin.port == expected.port
    }
    
    private fun loadTargetUrl() {
        try {
            // Load configuration from assets
            val configFile = assets.open("config.json")
            // use closes the reader, and with it the asset stream, even if readText throws.
            val configJson = configFile.bufferedReader().use { it.readText() }
            val config = JSONObject(configJson)
            
            // getString throws JSONException when targetUrl is missing, and so does malformed
            // JSON. Only IOException is caught below, so those cases propagate out of onCreate.
            val targetUrl = config.getString("targetUrl")
            val testMode = config.optBoolean("loadTestsByDefault", false)
            
            if (testMode) {
                // Load local test HTML
                contentOrigin = Uri.parse("file:///android_asset/test-html/index.html")
                webView.loadUrl("file:///android_asset/test-html/index.html")
            } else {
                // Appends the inApp flag with the right separator. For example, a target ending in
                // /page?a=1 becomes /page?a=1&inApp=1, while /page becomes /page?inApp=1.
                val finalUrl = if (targetUrl.contains("?")) {
                    "$targetUrl&inApp=1"
                } else {
                    "$targetUrl?inApp=1"
                }
                // The origin is recorded before loading, so the first page's own navigations and
                // permission requests already match it.
                contentOrigin = Uri.parse(finalUrl)
                webView.loadUrl(finalUrl)
            }
        } catch (e: IOException) {
            // Fallback to default URL if the config file cannot be read
            val fallbackUrl = "https://web.adapp.example/index.html?inApp=1"
            contentOrigin = Uri.parse(fallbackUrl)
            webView.loadUrl(fallbackUrl)
        }
    }
    
    private fun requestNecessaryPermissions() {
        // Only the missing foreground permissions are requested. The background permission is
        // considered only once both are already held, or after the grant arrives in
        // onRequestPermissionsResult.
        val permissionsToRequest = mutableListOf<String>()
        
        // Request location permissions if not granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            // Foreground location granted, now request background location (Android 10+)
            requestBackgroundLocationIfNeeded()
        }
    }
    
    private fun requestBackgroundLocationIfNeeded() {
        // Background location exists only from Android 10 onward, and it is asked for separately,
        // and only after fine location is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasForeground = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasBackground = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (hasForeground && !hasBackground) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE
                )
            }
        }
    }
    
    /**
     * FLAG_DEBUGGABLE is set for debuggable builds. Only then can the page be inspected with
     * remote DevTools.
     */
    private fun enableWebViewDebugging() {
        // Enable WebView debugging for debuggable builds
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only grantResults[0] is checked below. For the foreground request, that is fine location
        // when it was missing, otherwise coarse location.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A geolocation prompt that triggered this request was already denied, so the
                    // page has to ask again after a reload.
                    Toast.makeText(this, "Location permission granted. Please refresh the page to use geolocation.", Toast.LENGTH_LONG).show()
                    // Try background location next
                    requestBackgroundLocationIfNeeded()
                } else {
                    Toast.makeText(this, "Location permission denied. Geolocation features will not work.", Toast.LENGTH_LONG).show()
                }
            }
            // This result arrives only from requestBackgroundLocationIfNeeded, so it reflects the
            // single background permission.
            BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Background location access granted. App can track location when in background.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Background location denied. App will only access location when active.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    override fun onDestroy() {
        // Auth state is cleared after the superclass teardown. googleAuthManager was set in
        // onCreate, so it is initialized by this point.
        super.onDestroy()
        // Clear any ongoing authentication
        googleAuthManager.clearAuthState()
    }
}

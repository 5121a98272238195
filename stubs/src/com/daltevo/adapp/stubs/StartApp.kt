// Starts the app in its host here, Robolectric (a stand-in for an Android device), with the
// stand-ins running, and prints what it loaded. Run: see README ("Start").
package com.daltevo.adapp.stubs

import com.daltevo.adapp.MainActivity
import com.daltevo.adapp.bridge.WebViewBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity).contentView as android.webkit.WebView
        val shadow = shadowOf(webView)
        println("Loaded: ${shadow.lastLoadedUrl}")
        for (name in listOf("AndroidBridge", "chanvasBridge")) {
            println("Bridge $name: ${(shadow.getJavascriptInterface(name) as WebViewBridge).testBridge()}")
        }
        println("Service started: ${shadowOf(activity).nextStartedService?.component?.className}")
        println("Permissions asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}")
    }
}

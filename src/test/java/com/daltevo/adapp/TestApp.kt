package com.daltevo.adapp

import android.webkit.WebView
import com.daltevo.adapp.bridge.WebViewBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.Properties

/** The app as it starts: MainActivity, its WebView and the bridge it registered there. */
class TestApp {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = shadowOf(activity).contentView as WebView
    val bridge: WebViewBridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebViewBridge
    val files: File = activity.filesDir

    companion object {
        /** The stand-ins' settings, as stubs/standins.properties gives them. */
        val standIns = Properties().apply { File("stubs/standins.properties").inputStream().use { load(it) } }
    }
}

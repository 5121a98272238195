/*
 * Tests, under Robolectric, the admin passkey dialog, AdminAuthManager's passkey check and
 * device-admin request, and the WebViewDebugger helpers. answerDialog drives one dialog through
 * its buttons and returns the single callback result, so a dialog that calls back twice or never
 * fails the test. The device-admin part checks the receiver's meta-data, that requestDeviceAdmin
 * starts the add-admin intent, and that it starts nothing once the admin is active. The debugger
 * part reads back Robolectric's log and the shadow WebView's last evaluated script.
 */
package com.daltevo.adapp.security

import android.app.AlertDialog
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.ConsoleMessage
import android.widget.EditText
import com.daltevo.adapp.TestApp
import com.daltevo.adapp.utils.WebViewDebugger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdminAndDebuggerTest {
    private val app = TestApp()

    /**
     * A null passkey presses cancel. Otherwise the text goes into the dialog's view, which must
     * itself be the EditText, and is confirmed with the positive button.
     */
    private fun answerDialog(passkey: String?): String {
        val results = mutableListOf<String>()
        AdminAuthDialog(app.activity).show(object : AdminAuthDialog.AuthCallback {
            override fun onAuthSuccess() { results += "success" }
            override fun onAuthFailure() { results += "failure" }
        })
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        if (passkey == null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        } else {
            (shadowOf(dialog).view as EditText).setText(passkey)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Runs work posted to the main looper, so callbacks delivered through it land before
        // results is read.
        ShadowLooper.idleMainLooper()
        return results.single()
    }

    @Test
    fun adminPasskeyAndDeviceAdminRequest() {
        assertEquals("success", answerDialog("password"))
        assertEquals("failure", answerDialog("guess"))
        assertEquals("failure", answerDialog(null))

        val admin = ComponentName(app.activity, DeviceAdminReceiver::class.java)
        val declared = app.activity.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertTrue(declared.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        val manager = AdminAuthManager.getInstance(app.activity)
        // authorizeAdmin returns a non-null token for the accepted passkey, which
        // isCurrentlyAuthorized must accept, and null for a wrong one.
        assertTrue(manager.isCurrentlyAuthorized(manager.authorizeAdmin("password")!!))
        assertNull(manager.authorizeAdmin("guess"))
        manager.requestDeviceAdmin()
        val request = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))

        // Marks the component active in the shadow DevicePolicyManager, so isDeviceAdmin sees it
        // without a user grant.
        shadowOf(app.activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).setActiveAdmin(admin)
        assertTrue(manager.isDeviceAdmin())
        // Clearing the list means the null check below sees only what the second request starts.
        shadowOf(app.activity.application).clearNextStartedActivities()
        manager.requestDeviceAdmin()
        assertNull(shadowOf(app.activity.application).nextStartedActivity)
    }

    @Test
    fun debuggerWorksOnTheActivityWebView() {
        // handleConsoleMessage must report the message as handled. ERROR logs at Log.ERROR and TIP
        // at VERBOSE, as "message -- From line N of source".
        assertTrue(WebViewDebugger.handleConsoleMessage(ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR)))
        WebViewDebugger.handleConsoleMessage(ConsoleMessage("hint", "app.js", 8, ConsoleMessage.MessageLevel.TIP))
        assertEquals(listOf(Log.ERROR to "boom -- From line 7 of app.js", Log.VERBOSE to "hint -- From line 8 of app.js"),
            ShadowLog.getLogsForTag("WebViewConsole").map { it.type to it.msg })

        // The shadow keeps the last script passed to evaluateJavascript and its callback, since no
        // page runs here.
        val webView = shadowOf(app.webView)
        WebViewDebugger.injectDebuggingUtils(app.webView)
        assertTrue(webView.lastEvaluatedJavascript.contains("window.webViewDebug"))
        WebViewDebugger.testBridgeFunctionality(app.webView)
        assertTrue(webView.lastEvaluatedJavascript.contains("AndroidBridge.getPermissionsStatus()"))
        // Feeds the result "null" to the callback by hand; the completion log line checked below
        // echoes it.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        WebViewDebugger.logWebViewInfo(app.webView)
        val logged = ShadowLog.getLogsForTag("WebViewDebugger").map { it.msg }
        assertTrue(logged.toString(), "Bridge functionality test completed: null" in logged && "WebView URL: https://web.adapp.example/app?inApp=1" in logged)
    }
}

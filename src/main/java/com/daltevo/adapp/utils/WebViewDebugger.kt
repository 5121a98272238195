/*
 * Sends WebView console output to Logcat and runs diagnostic JavaScript in the page that is
 * loaded. handleConsoleMessage maps each console level to a Log priority under one tag. The two
 * script methods pass a script to evaluateJavascript and log its result under TAG. The console
 * wrappers added by injectDebuggingUtils reach Logcat as prefixed text once console messages are
 * routed to handleConsoleMessage. Nothing is stored between calls, and injected script lasts only
 * until the page navigates.
 */
package com.daltevo.adapp.utils

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebView

/**
 * Utility class for debugging WebView issues
 */
object WebViewDebugger {
    private const val TAG = "WebViewDebugger"
    
    /**
     * Log a WebView console message at the matching log level
     */
    fun handleConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        consoleMessage.let {
            val message = "${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}"
            
            // LOG and DEBUG both go to Log.d and TIP goes to verbose; any other level falls back
            // to Log.i.
            when (it.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> Log.e("WebViewConsole", message)
                ConsoleMessage.MessageLevel.WARNING -> Log.w("WebViewConsole", message)
                ConsoleMessage.MessageLevel.LOG -> Log.d("WebViewConsole", message)
                ConsoleMessage.MessageLevel.DEBUG -> Log.d("WebViewConsole", message)
                ConsoleMessage.MessageLevel.TIP -> Log.v("WebViewConsole", message)
                else -> Log.i("WebViewConsole", message)
            }
        }
        // Returning true tells the WebView that the message was handled.
        return true
    }
    
    /**
     * Inject debugging utilities into WebView
     */
    fun injectDebuggingUtils(webView: WebView) {
        // Each wrapper keeps the original function and prepends a label, so running this script
        // twice stacks the labels, for example "[WebView] [WebView] hi". webViewDebug records
        // which bridge globals existed at the moment of injection.
        val debugScript = """
            (function() {
                // Enhanced console logging
                const originalLog = console.log;
                const originalError = console.error;
                const originalWarn = console.warn;
                
                console.log = function(...args) {
                    originalLog.apply(console, ['[WebView]', ...args]);
                };
                
                console.error = function(...args) {
                    originalError.apply(console, ['[WebView ERROR]', ...args]);
                };
                
                console.warn = function(...args) {
                    originalWarn.apply(console, ['[WebView WARN]', ...args]);
                };
                
                // Add debugging info to window
                window.webViewDebug = {
                    userAgent: navigator.userAgent,
                    timestamp: new Date().toISOString(),
                    bridgeAvailable: typeof AndroidBridge !== 'undefined',
                    chanvasBridgeAvailable: typeof chanvasBridge !== 'undefined'
                };
                
                console.log('WebView debugging utilities loaded', window.webViewDebug);
            })();
        """.trimIndent()
        
        // The IIFE returns undefined, so the callback receives the string "null".
        webView.evaluateJavascript(debugScript) { result ->
            Log.d(TAG, "Debug utilities injected: $result")
        }
    }
    
    /**
     * Log WebView information
     */
    fun logWebViewInfo(webView: WebView) {
        // url and title are logged as "null" before any page has loaded.
        Log.d(TAG, "WebView URL: ${webView.url}")
        Log.d(TAG, "WebView Title: ${webView.title}")
        Log.d(TAG, "WebView Progress: ${webView.progress}")
    }
    
    /**
     * Test JavaScript bridge functionality
     */
    fun testBridgeFunctionality(webView: WebView) {
        // Any exception from getPermissionsStatus is caught and sent to console.error, so it
        // reaches the log as an error instead of stopping the later chanvasBridge check.
        val testScript = """
            (function() {
                if (typeof AndroidBridge !== 'undefined') {
                    console.log('AndroidBridge is available');
                    try {
                        const result = AndroidBridge.getPermissionsStatus();
                        console.log('Bridge test result:', result);
                    } catch (e) {
                        console.error('Bridge test failed:', e);
                    }
                } else {
                    console.warn('AndroidBridge is not available');
                }
                
                if (typeof chanvasBridge !== 'undefined') {
                    console.log('chanvasBridge is available');
                } else {
                    console.warn('chanvasBridge is not available');
                }
            })();
        """.trimIndent()
        
        webView.evaluateJavascript(testScript) { result ->
            Log.d(TAG, "Bridge functionality test completed: $result")
        }
    }
}

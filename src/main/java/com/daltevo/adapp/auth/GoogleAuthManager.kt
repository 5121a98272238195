/*
 * Runs a browser-based Google sign-in that returns tokens directly in the redirect, and turns that
 * redirect into a single call on an AuthCallback. initiateSignIn stores the callback and a fresh
 * random state, then opens the authorization URL in a Custom Tab. handleAuthResponse later merges
 * the redirect's query and fragment parameters, checks the state against the stored one, and
 * reports success, cancellation or error. Every path that ends an attempt goes through finish,
 * which hands back the callback and clears the stored state. As a result, an attempt answers at
 * most once, and a second redirect for it is refused because no state is pending.
 */
package com.daltevo.adapp.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.daltevo.adapp.bridge.WebViewBridge
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Google sign-in through Google's OAuth 2.0 authorization page in a Custom Tab. The page redirects
 * to REDIRECT_URI, which MainActivity receives in onNewIntent and hands to handleAuthResponse.
 */
class GoogleAuthManager(
    private val activity: Activity,
    private val webViewBridge: WebViewBridge,
    private val webView: WebView
) {

    /**
     * At most one of these is called per attempt. idToken and userInfo are null when the redirect
     * carried no id token; userInfo is also null when the token's claims could not be read.
     */
    interface AuthCallback {
        fun onAuthSuccess(accessToken: String, idToken: String?, userInfo: JSONObject?)
        fun onAuthError(error: String)
        fun onAuthCancelled()
    }

    companion object {
        private const val TAG = "GoogleAuthManager"
        private const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
        /**
         * Sent as redirect_uri. Google redirects only to URIs registered for the client id, so
         * this must match that registration.
         */
        const val REDIRECT_URI = "https://auth.adapp.example/chanvas/appreturn"
    }

    private val secureRandom = SecureRandom()
    private var callback: AuthCallback? = null
    /**
     * Null when no sign-in is pending, and then handleAuthResponse refuses any redirect.
     */
    private var pendingState: String? = null

    /**
     * Opens Google's authorization page for clientId; the result comes back to callback.
     */
    fun initiateSignIn(clientId: String, callback: AuthCallback) {
        // A new call replaces any earlier callback and state. An earlier attempt still open in the
        // browser is then refused for its stale state, and its callback is never called.
        this.callback = callback
        val state = randomToken()
        pendingState = state
        // "token id_token" asks Google to put both tokens in the redirect's fragment, with no code
        // exchange. Google requires a nonce with id_token responses, so a fresh random one is sent
        // each time.
        val authUri = Uri.parse(AUTH_ENDPOINT).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "token id_token")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", randomToken())
            .build()
        try {
            CustomTabsIntent.Builder().build().launchUrl(activity, authUri)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open the sign-in page", e)
            // finish also clears the state, so a late redirect for this failed launch is refused.
            finish()?.onAuthError("Failed to open sign-in page: ${e.message}")
        }
    }

    /**
     * Reads the redirect: parameters come in the fragment (tokens) or the query (errors).
     */
    fun handleAuthResponse(intent: Intent) {
        val data = intent.data ?: return
        val params = HashMap<String, String>()
        // The fragment is read after the query, so a name present in both keeps the fragment's
        // value. Prefixing "?" lets Uri decode each part as a query string; for example,
        // "access_token=at-1&state=ab" gives access_token "at-1" and state "ab".
        for (part in listOfNotNull(data.encodedQuery, data.encodedFragment)) {
            val parsed = Uri.parse("?$part")
            for (name in parsed.queryParameterNames) {
                parsed.getQueryParameter(name)?.let { params[name] = it }
            }
        }

        val expectedState = pendingState
        // The state is checked before errors are looked at. A redirect with a missing or different
        // state, or one that arrives when nothing is pending, ends the attempt with an error
        // instead of being ignored.
        if (expectedState == null || params["state"] != expectedState) {
            Log.w(TAG, "Sign-in response with unexpected state refused")
            finish()?.onAuthError("Invalid state in sign-in response")
            return
        }
        // The attempt is cleared before the callback runs, so a callback that starts a new sign-in
        // does not have its new state wiped afterwards.
        val authCallback = finish() ?: return

        val error = params["error"]
        val accessToken = params["access_token"]
        when {
            // Google sends access_denied when the user declines consent, so this case is reported
            // as a cancellation rather than an error.
            error == "access_denied" -> authCallback.onAuthCancelled()
            error != null -> authCallback.onAuthError(error)
            accessToken == null -> authCallback.onAuthError("No access token in sign-in response")
            else -> {
                val idToken = params["id_token"]
                authCallback.onAuthSuccess(accessToken, idToken, idToken?.let { userInfoFrom(it) })
            }
        }
    }

    /**
     * Forgets the pending sign-in.
     */
    fun clearAuthState() {
        callback = null
        pendingState = null
    }

    /**
     * Returns the current callback and clears it together with the state, so whichever path ends
     * an attempt gets the callback exactly once.
     */
    private fun finish(): AuthCallback? {
        val current = callback
        clearAuthState()
        return current
    }

    /** The user's details from the claims of the id token's payload. */
    private fun userInfoFrom(idToken: String): JSONObject? {
        return try {
            // An id token is header.payload.signature, and its payload is base64url without
            // padding. A token with no second part throws an index error, which is caught below
            // and gives null.
            val payload = idToken.split(".")[1]
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            JSONObject().apply {
                // Only these claims are copied, and only those present. A token carrying none of
                // them gives an empty object, not null.
                for (claim in listOf("sub", "email", "email_verified", "name", "given_name", "family_name", "picture")) {
                    if (claims.has(claim)) put(claim, claims.get(claim))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the id token's claims", e)
            null
        }
    }

    private fun randomToken(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        // Each of the 16 random bytes becomes two hex digits, giving a 32-character token.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}

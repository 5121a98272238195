/*
 * Drives the whole Google sign-in path through the page bridge. The bridge opens the authorization
 * page, a redirect intent is delivered to the running activity, and the test reads the JavaScript
 * the app then evaluates in the WebView. The checks cover success with decoded user details,
 * errors, a refusal, and a forged state.
 */
package com.daltevo.adapp.auth

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.daltevo.adapp.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val app = TestApp()

    /** Starts sign-in from the page and returns the state sent in the Custom Tab's URL. */
    private fun signIn(): String {
        // The authorization page opens as the next started activity. Its URL carries the client
        // id, the redirect URI, and the state that a redirect must echo.
        app.bridge.launchGoogleSignIn("client-123.apps.example")
        val page = shadowOf(app.activity).nextStartedActivity.data!!
        assertEquals("client-123.apps.example", page.getQueryParameter("client_id"))
        assertEquals("https://auth.adapp.example/chanvas/appreturn", page.getQueryParameter("redirect_uri"))
        return page.getQueryParameter("state")!!
    }

    private fun redirect(params: String): String {
        // newIntent hands the redirect to the running activity as an incoming VIEW intent, the way
        // the browser would.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.adapp.example/chanvas/appreturn$params")))
        return shadowOf(app.webView).lastEvaluatedJavascript
    }

    @Test
    fun tokensInRedirectReachThePageWithUserDetails() {
        val state = signIn()
        val claims = """{"sub":"42","email":"ana@example.com","name":"Ana"}""".toByteArray()
        // Only the middle part is decoded, so the header and signature can be any text.
        val idToken = "h." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".s"

        val js = redirect("#access_token=at-1&id_token=$idToken&state=$state")

        assertTrue(js, js.contains("'googleAuthSuccess'") && js.contains("\"at-1\"") && js.contains("\"email\":\"ana@example.com\""))
    }

    @Test
    fun errorsRefusalsAndWrongStateAreReported() {
        // Each signIn call starts a new attempt, so each redirect echoes the state of the attempt
        // just opened.
        assertTrue(redirect("?error=server_error&state=${signIn()}").contains("error: \"server_error\""))
        assertTrue(redirect("?error=access_denied&state=${signIn()}").contains("'googleAuthCancelled'"))

        // startGoogleSignIn opens the same Google page as launchGoogleSignIn.
        app.bridge.startGoogleSignIn("client-123.apps.example")
        assertTrue(shadowOf(app.activity).nextStartedActivity.data.toString().startsWith("https://accounts.google.com/"))
        val js = redirect("#access_token=at-2&state=forged")
        // A wrong state yields an error, and the access token never reaches the page.
        assertTrue(js, js.contains("'googleAuthError'") && !js.contains("at-2"))
    }
}

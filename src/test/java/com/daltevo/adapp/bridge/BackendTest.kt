/*
 * Tests the bridge calls that depend on the app token in filesDir/APP_TOKEN, against the live
 * backend and S3. getToken and clearToken are checked with no token, the legacy "token.signature"
 * form, JSON tokens, unknown tokens and a malformed one. Uploads are checked for each refusal and
 * for a full put that deletes the local file afterwards. The backend token and the S3 bucket,
 * prefix and keys come from the properties TestApp loads.
 */
package com.daltevo.adapp.bridge

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.daltevo.adapp.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val app = TestApp()
    /**
     * The first of the comma-separated backend tokens, which the backend accepts.
     */
    private val token = TestApp.standIns.getProperty("backend.tokens").split(",")[0]
    private val tokenFile = File(app.files, "APP_TOKEN")

    @Test
    fun getTokenReadsBothFormsAndClearTokenAsksBackend() {
        // With no token file, data is an empty string instead of an object.
        assertEquals("", JSONObject(app.bridge.getToken()).getString("data"))
        tokenFile.writeText("legacy-token.signature")
        // The legacy form keeps only the text before the first dot.
        assertEquals("legacy-token", JSONObject(app.bridge.getToken()).getJSONObject("data").getString("appToken"))

        tokenFile.writeText(JSONObject().put("appToken", token).put("createdTime", 1).toString())
        assertEquals(token, JSONObject(app.bridge.getToken()).getJSONObject("data").getString("appToken"))
        // A token the backend knows is not cleared, and its file stays.
        assertFalse(JSONObject(app.bridge.clearToken()).getBoolean("success"))
        assertTrue(tokenFile.exists())

        tokenFile.writeText("unknown-token.legacy")
        // An unknown token is cleared and its file removed.
        assertEquals("Token cleared", JSONObject(app.bridge.clearToken()).getString("data"))
        assertFalse(tokenFile.exists())

        tokenFile.writeText("broken\ntoken")
        // A token containing a line break is also removed, with a message that names a validation
        // error.
        assertEquals("Token cleared due to validation error", JSONObject(app.bridge.clearToken()).getString("data"))
        assertFalse(tokenFile.exists())
    }

    @Test
    fun uploadRefusesMissingOrEmptyFileAndMissingToken() {
        File(app.files, "empty.json").writeText("")
        File(app.files, "trace-2.json").writeText("{}")
        assertEquals("File not found: none.json", JSONObject(app.bridge.uploadGeoTraceFile("none.json")).getString("error"))
        assertEquals("File is empty: empty.json", JSONObject(app.bridge.uploadGeoTraceFile("empty.json")).getString("error"))
        // The refusals come in order: missing file, then empty file, then missing token.
        assertEquals("No authentication token available", JSONObject(app.bridge.uploadGeoTraceFile("trace-2.json")).getString("error"))
        tokenFile.writeText("unknown-token")
        // A rejected token yields no credentials, and the trace file is kept for a later upload.
        assertEquals("Failed to get S3 credentials", JSONObject(app.bridge.uploadGeoTraceFile("trace-2.json")).getString("error"))
        assertTrue(File(app.files, "trace-2.json").exists())
    }

    @Test
    fun uploadGeoTraceFilePutsFileToS3AndDeletesIt() {
        tokenFile.writeText(JSONObject().put("appToken", token).toString())
        File(app.files, "trace-1.json").writeText("""{"points":[[12.9,77.6]]}""")

        val result = JSONObject(app.bridge.uploadGeoTraceFile("trace-1.json"))

        assertTrue(result.toString(), result.getBoolean("success"))
        assertFalse(File(app.files, "trace-1.json").exists())
        val s3 = AmazonS3Client(BasicAWSCredentials(
            TestApp.standIns.getProperty("s3.accessKeyId"), TestApp.standIns.getProperty("s3.secretAccessKey")))
        // The bucket is read directly to see exactly what the upload stored.
        s3.setEndpoint("https://s3.ap-south-1.amazonaws.com")
        val obj = s3.getObject(TestApp.standIns.getProperty("s3.bucket"), TestApp.standIns.getProperty("s3.prefix") + "trace-1.json")
        assertEquals("""{"points":[[12.9,77.6]]}""", obj.objectContent.bufferedReader().readText())
        // The upload records the file's name in the object's user metadata as original-filename.
        assertEquals("trace-1.json", obj.objectMetadata.userMetadata["original-filename"])
    }
}

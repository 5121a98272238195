/*
 * Tests the bridge's file download against a local HTTPS server that each test instance builds in
 * its field initializer on a free port, and that stop shuts after each test. The routes cover a
 * plain file, a redirect, a 404, a body cut short, and a slow file. The /slow.mp4 route uses two
 * latches so a test can hold the server's answer until a second caller is waiting, which checks
 * that concurrent calls for one name share one request.
 */
package com.daltevo.adapp.bridge

import com.daltevo.adapp.TestApp
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = TestApp()
    /**
     * The bytes cycle through 0..250, and 251 does not divide any power of two, so a copy that is
     * shifted or cut off does not compare equal to the whole body.
     */
    private val body = ByteArray(20000) { (it % 251).toByte() }
    /**
     * Counts requests that reached /slow.mp4; the sharing test expects exactly 1.
     */
    private val hits = AtomicInteger()
    /**
     * Opened by the first /slow.mp4 request, so the test knows a download is in flight before it
     * starts the second caller.
     */
    private val received = CountDownLatch(1)
    /**
     * The /slow.mp4 handler blocks on this latch until the test counts it down, so no answer is
     * sent before then.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which base reads back through server.address.port.
     */
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/standins.p12").inputStream().use { load(it, "standins".toCharArray()) } }
            // Null trust managers and a null random source make SSLContext use its defaults; only
            // the server key comes from the keystore.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "standins".toCharArray()) }.keyManagers, null, null)
        })
        createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/video.mp4" -> { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
                "/slow.mp4" -> {
                    hits.incrementAndGet(); received.countDown(); release.await()
                    exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body)
                }
                "/moved" -> { exchange.responseHeaders.add("Location", "/video.mp4"); exchange.sendResponseHeaders(302, -1) }
                "/short.mp4" -> { exchange.sendResponseHeaders(200, 500); exchange.responseBody.write(body, 0, 100) }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            // Each route closes the exchange here, including 302 and 404, which send no body
            // (length -1).
            exchange.close()
        }
        start()
    }
    private val base = "https://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadsFollowRedirectsAndRefuseBadAnswers() {
        // /moved answers 302 with Location /video.mp4, so success here means the redirect was
        // followed.
        val result = JSONObject(app.bridge.downloadFile("$base/moved", "ads/video.mp4"))
        assertTrue(result.toString(), result.getBoolean("success"))
        assertEquals(body.size, result.getJSONObject("data").getInt("bytesWritten"))
        assertTrue(body.contentEquals(File(app.files, "ads/video.mp4").readBytes()))

        // The error text is matched exactly, so rewording it breaks this assertion.
        assertEquals("HTTP 404 downloading file", JSONObject(app.bridge.downloadFile("$base/none", "none.mp4")).getString("error"))
        assertFalse(JSONObject(app.bridge.downloadFile("$base/short.mp4", "short.mp4")).getBoolean("success"))
        assertFalse(File(app.files, "short.mp4").exists())
        // A name that climbs out of the target folder must be refused.
        assertFalse(JSONObject(app.bridge.downloadFile("$base/video.mp4", "../video.mp4")).getBoolean("success"))
    }

    @Test
    fun callsForOneNameAtOnceShareOneDownload() {
        val results = arrayOfNulls<String>(2)
        val first = thread { results[0] = app.bridge.downloadFile("$base/slow.mp4", "slow.mp4") }
        received.await()
        val second = thread { results[1] = app.bridge.downloadFile("$base/slow.mp4", "slow.mp4") }
        // Gives the second thread time to enter downloadFile and join the pending download before
        // the server answers.
        Thread.sleep(300)
        release.countDown()
        first.join(); second.join()

        // Equal JSON from both calls, together with a hit count of 1, shows that the second call
        // reused the first call's download instead of fetching again.
        assertEquals(results[0], results[1])
        assertTrue(JSONObject(results[0]!!).getBoolean("success"))
        assertEquals(1, hits.get())
        assertTrue(body.contentEquals(File(app.files, "slow.mp4").readBytes()))
    }
}

/*
 * Tests geo content discovery against S3 objects that the AWS SDK uploads with the keys from
 * TestApp.standIns. Each test writes a cell file, named by the 5-character geohash of a point, as
 * JSON holding an items array. It then asks the bridge, a ContentDiscoveryManager, or
 * AndroidS3StorageProvider to find or read that file. The checks cover distance, expiry and
 * category filtering, repeat requests served from the activity's cache folder, a base-path prefix,
 * and a storage provider that reads and lists but refuses writes and deletes.
 */
package com.daltevo.adapp.geo

import ch.hsr.geohash.GeoHash
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ObjectMetadata
import com.daltevo.adapp.TestApp
import org.json.JSONObject
import com.amazonaws.internal.StaticCredentialsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentDiscoveryTest {
    private val app = TestApp()
    private val accessKey = TestApp.standIns.getProperty("s3.accessKeyId")
    private val secretKey = TestApp.standIns.getProperty("s3.secretAccessKey")
    /**
     * An explicit regional endpoint, so uploads go to ap-south-1 instead of the SDK's default
     * endpoint.
     */
    private val s3 = AmazonS3Client(BasicAWSCredentials(accessKey, secretKey)).apply { setEndpoint("https://s3.ap-south-1.amazonaws.com") }

    /**
     * length and expiresAtEpoch are written as strings. The default expiry of 0 marks items
     * expected to stay visible, while 1000 lies far in the past whether read as seconds or
     * milliseconds.
     */
    private fun item(id: String, lat: Double, lng: Double, category: String, expires: Long = 0) =
        """{"contentId":"$id","contentType":"video","length":"30","lat":$lat,"lng":$lng,"radiusMeters":100,
           "expiresAtEpoch":"$expires","contentLocationURI":"s3://media/$id.mp4","tags":[{"type":"category","value":"$category"}]}"""

    private fun putCell(key: String, vararg items: String): String {
        val bytes = """{"items":[${items.joinToString(",")}]}""".toByteArray()
        // Setting the content length keeps the SDK from buffering the stream in memory to measure
        // it. With no items, the body is still a valid empty items array.
        s3.putObject("geo-content-store", key, bytes.inputStream(), ObjectMetadata().apply { contentLength = bytes.size.toLong() })
        return key
    }

    private fun ids(response: String): List<String> {
        val data = JSONObject(response).also { assertTrue(response, it.getBoolean("success")) }.getJSONObject("data")
        val items = data.getJSONArray("items")
        // The response's count field must agree with the length of its items array.
        assertEquals(items.length(), data.getInt("count"))
        return (0 until items.length()).map { items.getJSONObject(it).getString("contentId") }
    }

    @Test
    fun discoverContentFindsNearbyItemsAndServesRepeatsFromCache() {
        // The bridge call below runs with an app token already on disk, taken from the first entry
        // of the comma-separated backend.tokens setting.
        File(app.files, "APP_TOKEN").writeText(TestApp.standIns.getProperty("backend.tokens").split(",")[0])
        val (lat, lng) = 12.9716 to 77.5946
        val cell = GeoHash.geoHashStringWithCharacterPrecision(lat, lng, 5)
        // 0.004 degrees of latitude is about 445 m, which is inside the 1000 m radius, while 0.02
        // degrees is about 2.2 km, which is outside it. "expired" sits about 110 m east but
        // carries a past expiry, and "shoes" is close but fails the food filter, which leaves only
        // "near".
        putCell("$cell.json",
            item("near", lat + 0.004, lng, "food"),
            item("far", lat + 0.02, lng, "food"),
            item("expired", lat, lng + 0.001, "food", expires = 1000),
            item("shoes", lat - 0.001, lng, "shoes"))
        val request = """{"latitude":$lat,"longitude":$lng,"radiusMeters":1000,"filters":{"category":"food"}}"""

        val first = app.bridge.discoverContent(request)
        assertEquals(listOf("near"), ids(first))
        val near = JSONObject(first).getJSONObject("data").getJSONArray("items").getJSONObject(0)
        assertEquals("s3://media/near.mp4", near.getString("contentLocationURI"))
        assertEquals("food", near.getJSONArray("tags").getJSONObject(0).getString("value"))

        // The name is the cell's s3 URI with ':' and each '/' replaced by '_'. Rewriting this file
        // and getting its item back proves the second call reads the cache instead of S3.
        val cached = File(app.activity.cacheDir, "s3___geo-content-store_$cell.json")
        cached.writeText("""{"items":[${item("from-cache", lat, lng, "food")}]}""")
        assertEquals(listOf("from-cache"), ids(app.bridge.discoverContent(request)))
    }

    @Test
    fun initializeReadsCellsUnderBasePath() {
        val manager = ContentDiscoveryManager(app.activity)
        // Before initialize, discovery answers with an error message instead of throwing.
        assertTrue(manager.discoverContent(1.0, 2.0).contains("not initialized"))
        manager.initialize(accessKey, secretKey, "", "geo-content-store", "regions/south")
        val cell = GeoHash.geoHashStringWithCharacterPrecision(13.0827, 80.2707, 5)
        // The cell is uploaded under the regions/south base path given to initialize, and only
        // after initialize, so finding it shows the manager reads cells under that path at query
        // time.
        putCell("regions/south/$cell.json", item("chennai", 13.0827, 80.2707, "music"))

        assertEquals(listOf("chennai"), ids(manager.discoverContent(13.0827, 80.2707, 500.0, emptyMap())))
    }

    @Test
    fun s3ProviderReadsListsAndRefusesWrites() {
        val provider = AndroidS3StorageProvider(StaticCredentialsProvider(BasicAWSCredentials(accessKey, secretKey)), "")
        putCell("listing/a.json", item("a", 1.0, 1.0, "x"))
        // A cell with no items, used for metadata; its body {"items":[]} is 12 bytes, the size
        // expected below.
        putCell("listing/b.pb")

        assertTrue(String(provider.readFile("s3://geo-content-store/listing/a.json")).contains("\"contentId\":\"a\""))
        assertTrue(provider.exists("geo-content-store/listing/a.json"))
        // A missing key and a URI naming a bucket but no key must both report false.
        assertFalse(provider.exists("s3://geo-content-store/listing/none.json") || provider.exists("s3://no-key"))
        assertEquals(listOf("s3://geo-content-store/listing/a.json"), provider.listFiles("s3://geo-content-store/listing/", ".json"))
        val metadata = provider.getFileMetadata("s3://geo-content-store/listing/b.pb")
        assertEquals(12L, metadata.size)
        assertTrue(metadata.lastModified > 0 && metadata.etag.isNotEmpty())
        // Metadata for a missing object gives lastModified 0, whereas readFile on it throws.
        assertEquals(0L, provider.getFileMetadata("s3://geo-content-store/listing/none").lastModified)
        assertThrows(RuntimeException::class.java) { provider.readFile("s3://geo-content-store/listing/none") }
        assertThrows(UnsupportedOperationException::class.java) { provider.writeFile("s3://geo-content-store/x", ByteArray(1)) }
        assertThrows(UnsupportedOperationException::class.java) { provider.deleteFile("s3://geo-content-store/listing/a.json") }
    }
}

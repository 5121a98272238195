/*
 * Tests the geo visibility library without Android. It covers scanning protobuf cells in a local
 * folder, tag filters with comparison operators, the caching storage wrapper, and StorageConfig
 * validation. The helpers build protobuf ContentItems with tags and run TagFilter.applyFilters,
 * returning ids in result order. Cells are files named by 5-character geohashes inside a temporary
 * folder that the JUnit rule removes after each test.
 */
package `in`.daltevo.geo.visibility

import ch.hsr.geohash.GeoHash
import `in`.daltevo.geo.visibility.filter.FilterOperator
import `in`.daltevo.geo.visibility.filter.TagFilter
import `in`.daltevo.geo.visibility.proto.CellProtos
import `in`.daltevo.geo.visibility.storage.CachedStorageProvider
import `in`.daltevo.geo.visibility.storage.LocalStorageProvider
import `in`.daltevo.geo.visibility.storage.StorageConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.time.Duration

class GeoVisibilityTest {
    @get:Rule
    val temp = TemporaryFolder()

    private fun item(id: String, vararg tags: Pair<String, String>, lat: Double = 0.0, lng: Double = 0.0) =
        CellProtos.ContentItem.newBuilder().setContentId(id).setLat(lat).setLng(lng)
            .addAllTags(tags.map { CellProtos.Tag.newBuilder().setType(it.first).setValue(it.second).build() }).build()

    private fun matching(filters: Map<String, String>, vararg items: CellProtos.ContentItem) =
        TagFilter.applyFilters(items.toList(), filters).map { it.contentId }

    @Test
    fun scannerReadsProtobufCellsAcrossTheCircleFromLocalStorage() {
        val base = temp.newFolder("cells").path
        val storage = LocalStorageProvider()
        // Path of the cell file that holds a point; the .pb suffix matches preferProtobuf(true) in
        // the config below.
        fun cell(lat: Double, lng: Double) = "$base/${GeoHash.geoHashStringWithCharacterPrecision(lat, lng, 5)}.pb"
        storage.writeFile(cell(48.8566, 2.3522), CellProtos.Cell.newBuilder()
            .addItems(item("louvre", lat = 48.8606, lng = 2.3376)).build().toByteArray())
        // 2.41 is 0.0578 degrees east of the query point, more than a 5-character cell's width of
        // 360/8192, about 0.044 degrees. That makes it a different cell, which the scanner must
        // reach across the circle. At about 73.3 km per degree of longitude here, vincennes is
        // about 4.2 km away and inside 5000 m, while far-east, 0.1478 degrees away, is about 10.8
        // km away and is dropped.
        storage.writeFile(cell(48.8566, 2.41), CellProtos.Cell.newBuilder()
            .addItems(item("vincennes", lat = 48.8566, lng = 2.41))
            .addItems(item("far-east", lat = 48.8566, lng = 2.5)).build().toByteArray())
        val config = StorageConfig.builder().storageProvider(storage).basePath(base).preferProtobuf(true).build()

        val found = ContentScanner().scanNearby(config, 48.8566, 2.3522, 5000, emptyMap())

        // Sorted, because the order of results across cells is not part of the check.
        assertEquals(listOf("louvre", "vincennes"), found.map { it.contentId }.sorted())
    }

    @Test
    fun filtersCompareTagsByOperator() {
        val price250 = item("250", "price" to "250")
        val range = item("100-500", "price" to "100-500")
        val untagged = item("untagged", "size" to "m")

        // Against the stored range 100-500, = 250 and < 300 match, > 400 matches through its upper
        // end and <= 100 through its lower end, while != 300 fails because 300 lies inside it. The
        // untagged item never matches a price filter, not even !=.
        assertEquals(listOf("250", "100-500"), matching(mapOf("price=" to "250"), price250, range, untagged))
        // A bare key with a range value asks whether the stored value lies in that range: 250 lies
        // in 200-300, but the stored range 100-500 does not count.
        assertEquals(listOf("250"), matching(mapOf("price" to "200-300"), price250, range, untagged))
        assertEquals(listOf("100-500"), matching(mapOf("price>" to "400"), price250, range, untagged))
        assertEquals(listOf("250", "100-500"), matching(mapOf("price<" to "300"), price250, range, untagged))
        assertEquals(listOf("250", "100-500"), matching(mapOf("price>=" to "250"), price250, range, untagged))
        assertEquals(listOf("100-500"), matching(mapOf("price<=" to "100"), price250, range, untagged))
        assertEquals(listOf("250"), matching(mapOf("price!=" to "300"), price250, range, untagged))
        // An item matches when any of its tags of that type matches.
        assertEquals(listOf("sizes"), matching(mapOf("size" to "l"), item("sizes", "size" to "m", "size" to "l")))
        // Values that are not numbers compare as text, so b is above a and A is not.
        assertEquals(listOf("b"), matching(mapOf("size>" to "a"), item("b", "size" to "b"), item("A", "size" to "A")))
        // All filters must hold: 150 passes <= 250 but fails > 200.
        assertEquals(listOf("250"), matching(mapOf("price<=" to "250", "price>" to "200"), price250, item("150", "price" to "150")))

        assertEquals(FilterOperator.GREATER_EQUAL, FilterOperator.fromKey("age>="))
        assertEquals("age", FilterOperator.extractTagType("age>="))
        // A '!' inside the tag type, not as a trailing operator, makes the key invalid.
        assertThrows(IllegalArgumentException::class.java) { FilterOperator.validateTagKey("a!b") }
    }

    @Test
    fun cacheRefetchesAfterRemoteChangeAndAfterExpiry() {
        val remote = temp.newFile("cell.json")
        // Each wrapper gets its own new cache folder, so the two caches below share no entries.
        fun cached(expiry: Duration) = CachedStorageProvider(LocalStorageProvider(), temp.newFolder(), expiry, 10)
        fun rewrite(text: String, lastModified: Long) { remote.writeText(text); remote.setLastModified(lastModified) }

        val lasting = cached(Duration.ofHours(1))
        rewrite("v1", 1_000_000_000_000)
        assertEquals("v1", String(lasting.readFile(remote.path)))
        // The content changes but the modification time does not, and the cache keeps v1. Within
        // the expiry, a changed last-modified time, not changed bytes, is what triggers a refetch.
        rewrite("v2", 1_000_000_000_000)
        assertEquals("v1", String(lasting.readFile(remote.path)))
        rewrite("v3", 1_000_000_001_000)
        assertEquals("v3", String(lasting.readFile(remote.path)))

        val expiring = cached(Duration.ofMillis(1))
        assertEquals("v3", String(expiring.readFile(remote.path)))
        // The modification time stays the same, so only expiry can bring in v4; the 5 ms sleep
        // outlasts the 1 ms lifetime.
        rewrite("v4", 1_000_000_001_000)
        Thread.sleep(5)
        assertEquals("v4", String(expiring.readFile(remote.path)))
    }

    @Test
    fun storageConfigNeedsProviderAndBasePath() {
        // build rejects a missing storage provider or a missing base path with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { StorageConfig.builder().basePath("cells").build() }
        assertThrows(IllegalArgumentException::class.java) { StorageConfig.builder().storageProvider(LocalStorageProvider()).build() }
    }
}

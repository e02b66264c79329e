/*
 * Pixel-level tests of EncoreWidgetRenderer.render and downloadBitmap, drawn with native graphics
 * so colours can be read back. WebStandIn serves the map and the pin pictures and takes only
 * test-key, while withKey swaps the app's map key through a wrapped Context. Each test writes the
 * data file, clears the request log and renders. It then reads pixels, the requested paths or the
 * renderer's private lastFetchError.
 */
package com.dravibex.android.widget

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import com.dravibex.android.R
import com.dravibex.android.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EncoreWidgetRendererTest {
    @get:Rule val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Pixel sizes with a density: 658 x 329 at 2 is 329 x 164.5 dp, which the kind test expects to
     * be MEDIUM; 300 x 300 at 2.75 is about 109 dp square, SMALL.
     */
    private val medium = EncoreWidgetRenderer.Family(658, 329, 2f)
    private val small = EncoreWidgetRenderer.Family(300, 300, 2.75f)
    /**
     * Lazy, since TemporaryFolder has no root until the Rule runs, after the fields are set up.
     */
    private val pictures by lazy { folder.newFolder("pins").also { writePng(File(it, "a.png"), 0xFF00FF) } }
    private val server by lazy { WebStandIn(0, pictures, acceptedKey = "test-key").apply { routeHttpsHere() } }

    @After fun stopServer() = server.close()

    /** The Context a test hands render, with the given Static Maps key in place of the shipped one. */
    @Suppress("DEPRECATION")
    private fun withKey(key: String): Context = object : ContextWrapper(app) {
        // Answers the map key id with the given string and every other id as the app's own
        // Resources do; getResources below returns it.
        private val keyed = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int): String =
                if (id == R.string.encore_maps_static_key) key else super.getString(id)
        }
        override fun getResources(): Resources = keyed
    }

    private fun Bitmap.count(predicate: (Int) -> Boolean): Int {
        var n = 0
        for (y in 0 until height) for (x in 0 until width) if (predicate(getPixel(x, y))) n++
        return n
    }

    /**
     * get(null) needs the field to be static; it holds the text of the last failed map fetch.
     */
    private fun lastFetchError(): String? = EncoreWidgetRenderer::class.java
        .getDeclaredField("lastFetchError").apply { isAccessible = true }.get(null) as String?

    private fun Bitmap.hasRedText() =
        Bitmap.createBitmap(this, 0, 0, width, 20).count { Color.red(it) > 150 && Color.green(it) < 100 } > 0

    private val placeholderGrey = Color.rgb(235, 235, 240)
    private val pinGrey = Color.rgb(229, 231, 235)
    private val userBlue = Color.rgb(0, 122, 255)

    /**
     * Cafe sits on the user and Park 0.01° east of it; only Cafe has a picture to fetch.
     */
    private val twoPins = """{"userLatitude":35.0,"userLongitude":139.0,"locations":[
      {"id":"a","name":"Cafe","latitude":35.0,"longitude":139.0,"imageUrl":"https://pins.example/a.png","activeEventCount":0},
      {"id":"b","name":"Park","latitude":35.0,"longitude":139.01,"imageUrl":null,"activeEventCount":0}]}"""

    @Test
    fun rendersPinsOnTheStaticMap() {
        writeWidgetData(app, twoPins)
        server.requestedPaths.clear()
        val bitmap = EncoreWidgetRenderer.render(withKey("test-key"), EncoreWidgetRenderer.Family(1080, 480, 2.75f))!!

        assertEquals(1080 to 480, bitmap.width to bitmap.height)
        assertEquals(Color.rgb(0xCD, 0xE6, 0xC8), bitmap.getPixel(0, 479))
        assertTrue("downloaded picture", bitmap.count { it == Color.MAGENTA } > 100)
        // 0.01° east is 233 world pixels at zoom 15, stretched with the 640-pixel-wide map by 1080 / 640.
        assertEquals("grey disc of Park, where the map puts it", pinGrey, bitmap.getPixel(540 + 393, 197))
        assertEquals(userBlue, bitmap.getPixel(540, 240))
        assertTrue(server.requestedPaths.containsAll(listOf("/maps/api/staticmap", "/a.png")))
    }

    @Test
    fun failedMapFetchGivesThePlaceholderWithTheError() {
        writeWidgetData(app, twoPins)
        server.requestedPaths.clear()

        // With the app's own key resource the renderer reports no key and skips the map request,
        // as the log holding only /a.png shows, yet the pins are still drawn over the placeholder.
        val unkeyed = EncoreWidgetRenderer.render(app, medium)!!
        assertEquals("no api key configured", lastFetchError())
        assertEquals(placeholderGrey, unkeyed.getPixel(0, 328))
        assertTrue(unkeyed.hasRedText())
        assertTrue(unkeyed.count { it == Color.MAGENTA } > 100)
        assertEquals(listOf("/a.png"), server.requestedPaths)

        val refused = EncoreWidgetRenderer.render(withKey("wrong-key"), medium)!!
        assertTrue(lastFetchError()!!.startsWith("HTTP 403: "))
        assertEquals(placeholderGrey, refused.getPixel(0, 328))
        assertTrue(refused.hasRedText())
    }

    @Test
    fun keepsTheNearestPinsWithinFiveKmElseTheFirstInListOrder() {
        // "far" is 111 km away; l0 .. l9 come nearer to the user in list order.
        val locations = (listOf("far" to 36.0) + (0..9).map { "l$it" to 35.0 + (10 - it) * 0.001 })
            .joinToString(",") { (id, lat) ->
                """{"id":"$id","name":"$id","latitude":$lat,"longitude":139.0,"imageUrl":"https://pins.example/$id.png"}"""
            }
        fun requestedFor(userLat: Double): Set<String> {
            writeWidgetData(app, """{"userLatitude":$userLat,"userLongitude":139.0,"locations":[$locations]}""")
            server.requestedPaths.clear()
            EncoreWidgetRenderer.render(app, small)
            // render with app has no map key, so no map request is logged and the set holds just
            // the ids whose pictures were fetched.
            return server.requestedPaths.map { it.removePrefix("/").removeSuffix(".png") }.toSet()
        }
        // Around latitude 35.0 all ten l pins lie within 5 km, and small keeps 8, the nearest: l9
        // at 0.001°, about 111 m, down to l2.
        assertEquals((2..9).map { "l$it" }.toSet(), requestedFor(35.0))
        // From latitude 0 nothing is within 5 km, so the first 8 in list order stay: far, then l0
        // to l6.
        assertEquals((listOf("far") + (0..6).map { "l$it" }).toSet(), requestedFor(0.0))
    }

    @Test
    fun pinsInOneCellShareOneBadge() {
        val accent = Color.rgb(99, 102, 241)
        // Counts runs of neighbouring pixel columns that contain the accent colour; separate
        // badges give separate runs.
        fun badgeColumnRuns(secondLon: Double): Int {
            writeWidgetData(app, """{"userLatitude":35.0,"userLongitude":139.0,"locations":[
              {"id":"a","name":"A","latitude":35.0001,"longitude":139.0001,"activeEventCount":1},
              {"id":"b","name":"B","latitude":35.0002,"longitude":$secondLon,"activeEventCount":1}]}""")
            val bitmap = EncoreWidgetRenderer.render(app, medium)!!
            val columns = (0 until bitmap.width).map { x -> (0 until bitmap.height).any { bitmap.getPixel(x, it) == accent } }
            return columns.indices.count { columns[it] && (it == 0 || !columns[it - 1]) }
        }
        // b 0.0001° from a falls in a's cell; at 139.0101 it is 0.01° east, in a cell of its own.
        assertEquals("a +2 pill for one cluster", 1, badgeColumnRuns(139.0002))
        assertEquals("a dot for each of two cells", 2, badgeColumnRuns(139.0101))
    }

    @Test
    fun familyKindFollowsTheSizeInDp() {
        assertEquals(EncoreWidgetRenderer.Family.Kind.SMALL to 8, small.kind to small.maxPins)
        assertEquals(false, small.showLabels)
        assertEquals(EncoreWidgetRenderer.Family.Kind.MEDIUM to 15, medium.kind to medium.maxPins)
        assertEquals(true, medium.showLabels)
        // 300 x 660 pixels at 2 is 150 x 330 dp.
        val large = EncoreWidgetRenderer.Family(300, 660, 2f)
        assertEquals(EncoreWidgetRenderer.Family.Kind.LARGE to 25, large.kind to large.maxPins)
    }

    @Test
    fun downloadBitmapGivesThePictureOnlyOnHttp200() {
        // note.txt is served with 200 but can't be decoded, so it too must give null.
        File(pictures, "note.txt").writeText("not an image")
        val base = "http://127.0.0.1:${server.port}"
        assertEquals(16, EncoreWidgetRenderer.downloadBitmap("$base/a.png")!!.width)
        assertNull(EncoreWidgetRenderer.downloadBitmap("$base/missing.png"))
        assertNull(EncoreWidgetRenderer.downloadBitmap("$base/note.txt"))
        // Closing the socket right after binding leaves a port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(EncoreWidgetRenderer.downloadBitmap("http://127.0.0.1:$closedPort/a.png"))
    }
}

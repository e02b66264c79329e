package com.dravibex.android.widget

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.util.Log

import com.dravibex.android.R

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders the widget content into a single Bitmap using Google Static Maps.
 *
 * Approach:
 *   1. Cluster nearby pins.
 *   2. Request a Static Maps API image and overlay pins on the client.
 *   3. Download each pin's image in parallel.
 *   4. Draw the composite into a Bitmap.
 *
 * All downloads use HttpURLConnection with short timeouts.
 */
object EncoreWidgetRenderer {

    /** Family sizing. Picks how many pins to show + image scale based on view size+density. */
    data class Family(val widthPx: Int, val heightPx: Int, val density: Float) {
        enum class Kind { SMALL, MEDIUM, LARGE }
        private val widthDp = widthPx / density
        private val heightDp = heightPx / density

        val kind: Kind =
            when {
                // Worked example: 1080x480 px at density 2.75 is 392.7x174.5 dp, which is MEDIUM.
                // SMALL needs both sides ≤ 180 dp.
                widthDp <= 180 && heightDp <= 180 -> Kind.SMALL
                heightDp <= 180 -> Kind.MEDIUM
                else -> Kind.LARGE
            }
        val maxPins: Int = when (kind) {
            Kind.SMALL -> 8
            Kind.MEDIUM -> 15
            Kind.LARGE -> 25
        }
        val showLabels: Boolean = kind != Kind.SMALL

        // All sizes are given in points for a 329pt-wide reference and scale
        // linearly with the canvas width.
        val pt: Float = widthPx / 329f
        val emojiSize: Float = (if (kind == Kind.SMALL) 16f else 20f) * pt
        val imageSize: Float = (if (kind == Kind.SMALL) 20f else 26f) * pt
        val outlineWidth: Float = (if (kind == Kind.SMALL) 2f else 2.5f) * pt
        val labelFontSize: Float = (if (kind == Kind.LARGE) 10f else 9f) * pt
    }

    private const val NEARBY_RADIUS_M = 5_000.0
    private const val CLUSTER_CELL_DEG = 0.003
    private const val BASE_SCALE = 0.85f
    private const val CLUSTER_INNER_SCALE = 0.85f
    /** Longitude span (degrees) the map zoom is chosen for. */
    private const val REGION_SPAN_DEG = 0.03

    /** Margin beyond the canvas edges, in reference points, within which
     *  clusters are still drawn. */
    private const val OUT_OF_BOUNDS_MARGIN = 50f

    /** Most recent fetch error for diagnostics. Set when fetchStaticMap
     *  returns null so the renderer can paint it on the placeholder. */
    @Volatile private var lastFetchError: String? = null

    /** Render a widget bitmap for the given data + family. Returns null when no usable pins. */
    fun render(context: Context, family: Family): Bitmap? {
        val data = EncoreWidgetDataStore.load(context) ?: return null
        if (data.locations.isEmpty()) return null

        val userLat = data.userLatitude
        val userLon = data.userLongitude
        // The user's position is the center when known, otherwise the plain mean of all location
        // coordinates.
        val (centerLat, centerLon) = if (userLat != null && userLon != null) {
            userLat to userLon
        } else {
            data.locations.map { it.latitude }.average() to
                data.locations.map { it.longitude }.average()
        }

        // Keep the closest `maxPins` pins within NEARBY_RADIUS_M of the center.
        // If none are in range, fall back to the first `maxPins` locations.
        val withDistance = data.locations
            .map { it to haversine(it.latitude, it.longitude, centerLat, centerLon) }
        val withinRadius = withDistance.filter { it.second <= NEARBY_RADIUS_M }
        // Distance is inclusive of the radius. The fallback takes the first maxPins in list order,
        // unsorted, and those may fall outside the canvas and be skipped later.
        val filtered: List<EncoreWidgetLocation> = withinRadius
            .sortedBy { it.second }
            .take(family.maxPins)
            .map { it.first }
            .ifEmpty { data.locations.take(family.maxPins) }

        val clusters = clusterize(filtered, CLUSTER_CELL_DEG)

        // Download logos in parallel up-front so all calls overlap, rather than
        // serially when each clustered pin is drawn.
        val markerBitmaps: Map<String, Bitmap> = downloadAllInParallel(filtered)

        // Zoom is derived from the fixed REGION_SPAN_DEG and the widget width.
        val zoom = zoomForSpan(family.widthPx.toDouble(), REGION_SPAN_DEG)
        // The map image spans 640 world pixels along its longer side (see fetchStaticMap) and is
        // stretched to the canvas, so one world pixel covers this many canvas pixels.
        val canvasPxPerWorldPx = maxOf(family.widthPx, family.heightPx) / 640.0
        val backdrop = fetchStaticMap(
            context = context,
            lat = centerLat,
            lon = centerLon,
            zoom = zoom,
            widthPx = family.widthPx,
            heightPx = family.heightPx,
        ) ?: run {
            // Placeholder so the widget renders even when Static Maps fails
            // (no API key, HTTP error, ...). The error is painted onto the
            // placeholder so the user can see why.
            val fallback = Bitmap.createBitmap(family.widthPx, family.heightPx, Bitmap.Config.ARGB_8888)
            Canvas(fallback).apply {
                drawColor(Color.argb(255, 235, 235, 240))
                lastFetchError?.let { msg ->
                    val errPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.rgb(180, 30, 30)
                        textSize = 10f
                    }
                    val words = msg.split(" ")
                    var line = StringBuilder()
                    var y = 16f
                    for (w in words) {
                        val test = if (line.isEmpty()) w else "$line $w"
                        // Greedy wrap to the width minus 6 px each side. A single word wider than
                        // that is still drawn on its own line. Text size and line step are fixed
                        // pixels, not scaled by pt.
                        if (errPaint.measureText(test) > family.widthPx - 12f) {
                            drawText(line.toString(), 6f, y, errPaint)
                            line = StringBuilder(w); y += 12f
                        } else line = StringBuilder(test)
                    }
                    if (line.isNotEmpty()) drawText(line.toString(), 6f, y, errPaint)
                }
            }
            fallback
        }
        // Copy to a mutable bitmap so it can be drawn onto.
        val out = backdrop.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)

        val centerPx = family.widthPx / 2f to family.heightPx / 2f
        val pt = family.pt
        val marginPx = OUT_OF_BOUNDS_MARGIN * pt

        // Draw pins projected at the map's zoom. Clusters that project beyond
        // the margin around the canvas are skipped entirely.
        for (cluster in clusters) {
            val (px, py) = renderProject(
                centerLat, centerLon,
                zoom, centerPx, canvasPxPerWorldPx, cluster.lat, cluster.lon,
            )
            // Worked example: at pt ≈ 3.28 the margin is about 164 px beyond each edge.
            if (px < -marginPx || px > family.widthPx + marginPx) continue
            if (py < -marginPx || py > family.heightPx + marginPx) continue
            if (cluster.isSingle) {
                val loc = cluster.items[0]
                val placement = drawSinglePin(canvas, context, loc, px, py, markerBitmaps, family.emojiSize, family.imageSize, family.outlineWidth, BASE_SCALE, pt)
                if (loc.activeEventCount > 0) {
                    drawEventBadge(canvas, loc.activeEventCount, placement.badgeX, placement.badgeY, BASE_SCALE, pt)
                }
                if (family.showLabels) {
                    // Starts 8pt (scaled) above the pin's bottom, so the label overlaps the lower
                    // edge of the disc.
                    drawLabel(canvas, context, loc.name, px, placement.bottom - (8f * pt * BASE_SCALE), family.labelFontSize, BASE_SCALE, pt)
                }
            } else {
                // Only three pins are drawn, but the label and badge still count every member.
                val mini = cluster.items.take(3)
                // Each Triple holds x offset, y offset (reference points) and rotation in degrees,
                // fanning up to three pins.
                val dotOffsets: List<Triple<Float, Float, Float>> = when (mini.size) {
                    1 -> listOf(Triple(0f, 0f, 0f))
                    2 -> listOf(Triple(-8f, 0f, -12f), Triple(8f, 0f, 12f))
                    else -> listOf(Triple(-8f, 0f, -12f), Triple(0f, -5f, 0f), Triple(8f, 0f, 12f))
                }
                // Starts at the anchor so the label is never placed above the cluster point.
                var maxBottom = py
                for ((i, mloc) in mini.withIndex()) {
                    val (dx, dy, rot) = dotOffsets[i]
                    // Worked example: the combined scale is 0.85 * 0.85 = 0.7225, so an 8pt offset
                    // at pt 3.28 is about 19 px.
                    val pinX = px + (dx * pt * (BASE_SCALE * CLUSTER_INNER_SCALE))
                    val pinY = py + (dy * pt * (BASE_SCALE * CLUSTER_INNER_SCALE))
                    // save/restore confines the rotation to this one pin.
                    canvas.save()
                    if (rot != 0f) canvas.rotate(rot, pinX, pinY)
                    // The sizes are reduced by CLUSTER_INNER_SCALE here and again by the 0.7225
                    // scale inside drawSinglePin. A 26pt image ends up about 16pt.
                    val bottom = drawSinglePin(canvas, context, mloc, pinX, pinY, markerBitmaps, family.emojiSize * CLUSTER_INNER_SCALE, family.imageSize * CLUSTER_INNER_SCALE, family.outlineWidth * CLUSTER_INNER_SCALE, BASE_SCALE * CLUSTER_INNER_SCALE, pt).bottom
                    canvas.restore()
                    maxBottom = maxOf(maxBottom, bottom)
                }
                val totalEvents = cluster.totalEventCount
                if (totalEvents > 0) {
                    // The offset uses the inner scale, but the badge itself is drawn at
                    // BASE_SCALE.
                    drawEventBadge(canvas, totalEvents, px + (18f * pt * (BASE_SCALE * CLUSTER_INNER_SCALE)), py - (22f * pt * (BASE_SCALE * CLUSTER_INNER_SCALE)), BASE_SCALE, pt)
                }
                if (family.showLabels) {
                    val label = when (cluster.items.size) {
                        1 -> cluster.items[0].name
                        // Three or more members show two names plus the count of the rest. Five
                        // members end in "+3個".
                        2 -> cluster.items[0].name + "、\n" + cluster.items[1].name
                        else -> cluster.items[0].name + "、\n" + cluster.items[1].name + "\n+" + (cluster.items.size - 2) + "個"
                    }
                    drawLabel(canvas, context, label, px, maxBottom - (8f * pt * BASE_SCALE), family.labelFontSize, BASE_SCALE, pt)
                }
            }
        }

        // User dot.
        if (userLat != null && userLon != null) {
            // Drawn last so it is always on top. It has no bounds check, unlike clusters.
            val (ux, uy) = renderProject(centerLat, centerLon, zoom, centerPx, canvasPxPerWorldPx, userLat, userLon)
            drawUserDot(canvas, ux, uy, pt)
        }

        return out
    }

    private fun renderProject(
        centerLat: Double, centerLon: Double,
        zoom: Int, centerPx: Pair<Float, Float>, canvasPxPerWorldPx: Double,
        lat: Double, lon: Double,
    ): Pair<Float, Float> {
        val (cx, cy) = worldPixel(centerLat, centerLon, zoom)
        val (px, py) = worldPixel(lat, lon, zoom)
        // The offset from the center, in world pixels at this zoom, is scaled as the map image is
        // and added to the canvas center.
        return (centerPx.first + (px - cx) * canvasPxPerWorldPx).toFloat() to (centerPx.second + (py - cy) * canvasPxPerWorldPx).toFloat()
    }

    private fun drawSinglePin(
        canvas: Canvas,
        context: Context,
        loc: EncoreWidgetLocation,
        cx: Float,
        cy: Float,
        markerBitmaps: Map<String, Bitmap>,
        emojiSize: Float,
        imageSize: Float,
        outlineWidth: Float,
        scale: Float,
        pt: Float,
    ): PinResult {
        val bitmap = markerBitmaps[loc.id]
        val totalOuter = (imageSize + 2f * outlineWidth) * scale
        val innerSize = imageSize * scale

        // The disc sits above the anchor, with its bottom edge at cy, so it rests on the location
        // point.
        val discRect = RectF(cx - totalOuter / 2f, cy - totalOuter, cx + totalOuter / 2f, cy)

        // White disc with a soft drop shadow.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            setShadowLayer(3f * pt, 0f, 1f * pt, Color.argb(0x33, 0, 0, 0))
        }
        canvas.drawOval(discRect, p)

        // Centered in the white disc, leaving a ring of outlineWidth * scale on each side.
        val innerRect = RectF(
            discRect.centerX() - innerSize / 2f,
            discRect.centerY() - innerSize / 2f,
            discRect.centerX() + innerSize / 2f,
            discRect.centerY() + innerSize / 2f,
        )
        if (bitmap != null) {
            val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                // Scaled independently on each axis, so a non-square logo is stretched to fill the
                // circle. CLAMP only affects edge pixels.
                val sx = innerSize / bitmap.width
                val sy = innerSize / bitmap.height
                val m = Matrix().apply {
                    setScale(sx, sy)
                    postTranslate(innerRect.left, innerRect.top)
                }
                setLocalMatrix(m)
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
            canvas.drawOval(innerRect, paint)
        } else {
            // Logo missing — gray placeholder so the pin slot still shows a disc.
            val placeholder = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(229, 231, 235) }
            canvas.drawOval(innerRect, placeholder)
        }

        return PinResult(
            bottom = discRect.bottom,
            badgeX = discRect.right - 2f,
            badgeY = discRect.top + 4f,
        )
    }

    private fun drawLabel(canvas: Canvas, context: Context, text: String, cx: Float, top: Float, fontSize: Float, scale: Float, pt: Float) {
        val stickerBitmap = EncoreTextSticker.create(
            context = context,
            text = text,
            fontSizePx = fontSize,
            maxWidthPx = 120f * pt,
            outlineWidthPx = 3f * pt,
        ) ?: return
        val w = stickerBitmap.width * scale
        val h = stickerBitmap.height * scale
        val rect = RectF(cx - w / 2f, top, cx + w / 2f, top + h)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        canvas.drawBitmap(stickerBitmap, null, rect, p)
    }

    private fun drawEventBadge(canvas: Canvas, count: Int, cx: Float, cy: Float, scale: Float, pt: Float) {
        val accent = Color.rgb(99, 102, 241)
        // Callers only pass counts above 0. One event shows a plain dot, and two or more show a
        // "+N" pill.
        if (count == 1) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
            val r = 8f * pt * scale / 2f
            canvas.drawOval(RectF(cx - r, cy - r, cx + r, cy + r), p)
            return
        }
        val label = "+$count"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = (8f * pt) * scale
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = textPaint.measureText(label)
        val textHeight = textPaint.fontMetrics.run { descent - ascent }
        val hPad = 4f * pt * scale
        val vPad = 2f * pt * scale
        val w = textWidth + 2f * hPad
        val h = textHeight + 2f * vPad
        val rect = RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
        // Corner radius h/2 gives fully rounded ends.
        canvas.drawRoundRect(rect, h / 2f, h / 2f, pill)
        // Baseline = centerY - ascent - height/2, which centers the ascent-to-descent box
        // vertically.
        canvas.drawText(label, rect.centerX() - textWidth / 2f, rect.centerY() - textPaint.fontMetrics.ascent - textHeight / 2f, textPaint)
    }

    private fun drawUserDot(canvas: Canvas, cx: Float, cy: Float, pt: Float) {
        val blue = Color.rgb(0, 122, 255)
        val outerPad = 2f * pt
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            setShadowLayer(4f * pt, 0f, 0f, Color.argb(0x80, 0, 122, 255))
        }
        // The white ring extends 2pt beyond the 10pt blue dot on every side.
        val outerSize = (10f * pt + outerPad * 2)
        canvas.drawOval(RectF(cx - outerSize / 2f, cy - outerSize / 2f, cx + outerSize / 2f, cy + outerSize / 2f), p)
        val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blue }
        val innerSize = 10f * pt
        canvas.drawOval(RectF(cx - innerSize / 2f, cy - innerSize / 2f, cx + innerSize / 2f, cy + innerSize / 2f), inner)
    }

    // ----- Clustering / projection -----

    private data class Cluster(val lat: Double, val lon: Double, val items: List<EncoreWidgetLocation>) {
        val isSingle get() = items.size == 1
        val totalEventCount: Int get() = items.sumOf { it.activeEventCount }
    }

    private fun clusterize(locations: List<EncoreWidgetLocation>, cellSize: Double): List<Cluster> {
        // LinkedHashMap keeps the first-seen order of cells, so clusters come out in distance
        // order and later (farther) ones are drawn on top.
        val cells = LinkedHashMap<String, MutableList<EncoreWidgetLocation>>()
        for (loc in locations) {
            // floor, not truncation, so negative coordinates bucket correctly: -0.001 / 0.003
            // floors to -1, not 0. Two points on either side of a cell edge land in different
            // clusters even when they are metres apart.
            val cx = kotlin.math.floor(loc.latitude / cellSize).toInt()
            val cy = kotlin.math.floor(loc.longitude / cellSize).toInt()
            cells.getOrPut("$cx,$cy") { mutableListOf() }.add(loc)
        }
        // The cluster is anchored at the mean of its members, not at any one pin.
        return cells.values.map { bucket ->
            Cluster(
                lat = bucket.map { it.latitude }.average(),
                lon = bucket.map { it.longitude }.average(),
                items = bucket,
            )
        }
    }

    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, so the result is in metres.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        return r * 2 * asin(sqrt(a))
    }

    /**
     * Static Maps API `zoom` for a given visible-longitude span (in degrees)
     * across the given width. Inverse of:
     *   spanDeg = 360 * widthPx / (2^zoom * 256)
     * for standard 256-pixel tiles.
     */
    private fun zoomForSpan(widthPx: Double, spanDeg: Double): Int {
        val tilePx = 256.0
        // Worked example: a 1080px-wide widget and a 0.03° span give log2(1080 / 0.03 * 360 / 256)
        // ≈ 15.63. toInt() truncates this to 15. Rounding down picks the wider view, so at least
        // the full span fits, and the result is clamped to 1..20.
        val zoom = ln((widthPx / spanDeg) * 360.0 / tilePx) / ln(2.0)
        return zoom.toInt().coerceIn(1, 20)
    }

    /** Web Mercator world pixel for (lat, lon) at the given zoom. */
    private fun worldPixel(lat: Double, lon: Double, zoom: Int): Pair<Double, Double> {
        val tilePx = 256.0
        // zoom is at most 20 here, so the shift cannot overflow an Int. At zoom 15 the world is
        // 32768 * 256 = 8,388,608 px wide.
        val scale = (1 shl zoom) * tilePx
        val x = (lon + 180.0) / 360.0 * scale
        val sinLat = sin(lat * Math.PI / 180.0)
        // Mercator y runs from 0 at the top edge to scale at the bottom, with latitude 0 at 0.5 *
        // scale. At exactly ±90° the log is infinite, so such a point fails the canvas bounds
        // checks and is skipped.
        val y = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * scale
        return x to y
    }

    private fun fetchStaticMap(
        context: Context,
        lat: Double,
        lon: Double,
        zoom: Int,
        widthPx: Int,
        heightPx: Int,
    ): Bitmap? {
        val key = context.getString(R.string.encore_maps_static_key)
        if (key.isBlank()) { lastFetchError = "no api key configured"; return null }
        // Cleared only after the key check, so a message from an earlier render is never painted
        // over a new failure.
        lastFetchError = null

        // Each side is capped at 640. The requested image keeps the bitmap's
        // aspect ratio so the projection stays accurate after scaling.
        val aspect = heightPx / widthPx.toDouble()
        val imgW: Int
        val imgH: Int
        if (aspect <= 1.0) {
            imgW = 640
            imgH = (imgW * aspect).toInt().coerceIn(1, 640)
        } else {
            imgH = 640
            imgW = (imgH / aspect).toInt().coerceIn(1, 640)
        }

        val url = URL(
            "https://maps.googleapis.com/maps/api/staticmap?center=$lat,$lon&zoom=$zoom" +
                "&size=${imgW}x${imgH}" +
                "&scale=2" +
                "&maptype=roadmap" +
                "&style=" + URLEncoder.encode("feature:poi|visibility:off", "UTF-8") +
                "&key=$key",
        )
        return try {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 8_000
                // Identify the app for API keys restricted to Android apps.
                setRequestProperty("X-Android-Package", context.packageName)
                signingCertSha1Hex(context)?.let { setRequestProperty("X-Android-Cert", it) }
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // errorStream may be null, so "<no body>" stands in for a missing body.
                val body = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "<no body>"
                Log.w("EncoreWidget", "Static Maps HTTP $code: $body")
                // Truncated to 180 characters, because the placeholder wraps the whole message
                // onto the canvas.
                lastFetchError = "HTTP $code: ${body.take(180)}"
                null
            } else {
                val raw = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                if (raw == null) {
                    lastFetchError = "decode returned null"
                    // This returns from fetchStaticMap itself, not just from the else branch.
                    return null
                }
                // Scale the fetched image to the widget size.
                Bitmap.createScaledBitmap(raw, widthPx, heightPx, true)
            }
        } catch (t: Throwable) {
            // Catch Throwable so non-IO errors are reported too.
            Log.w("EncoreWidget", "Static Maps fetch failed: ${t.javaClass.simpleName}: ${t.message}")
            lastFetchError = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /** Cached SHA-1 hex of the app's signing cert. Used for the Maps API key
     *  "Android apps" header restriction. */
    private var cachedCertSha1Hex: String? = null

    private fun signingCertSha1Hex(context: Context): String? {
        // Only a successful lookup is cached, so a failure is retried on the next call.
        cachedCertSha1Hex?.let { return it }
        return try {
            val pm = context.packageManager
            val pkg = context.packageName
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo ?: return null
                // With several signers the current signer set is used, otherwise the rotation
                // history. Only the first entry is hashed.
                if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners else signingInfo.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
            }
            if (sigs.isNullOrEmpty()) null
            else {
                val md = MessageDigest.getInstance("SHA-1").digest(sigs[0].toByteArray())
                // Uppercase hex with no separators, 40 characters for SHA-1.
                val hex = md.joinToString("") { "%02X".format(it) }
                cachedCertSha1Hex = hex
                hex
            }
        } catch (t: Throwable) {
            Log.w("EncoreWidget", "Failed to read signing cert: ${t.message}")
            null
        }
    }

    /**
     * Every failure returns null, whether a non-200 status, an undecodable body or any Throwable.
     * It never throws.
     */
    fun downloadBitmap(url: String): Bitmap? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 10_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "EncoreWidget/1.0 (Android)")
                setRequestProperty("Accept", "image/*,*/*;q=0.8")
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("EncoreWidget", "downloadBitmap HTTP $code for $url")
                conn.disconnect()
                return null
            }
            val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) Log.w("EncoreWidget", "downloadBitmap decode null for $url")
            bitmap
        } catch (t: Throwable) {
            Log.w("EncoreWidget", "downloadBitmap ${t.javaClass.simpleName}: ${t.message} for $url")
            null
        }
    }

    /** Download every location's image in parallel, return map keyed by location.id. */
    private fun downloadAllInParallel(locations: List<EncoreWidgetLocation>): Map<String, Bitmap> {
        // Locations without imageUrl are not fetched and get the gray placeholder disc.
        val jobs = locations.mapNotNull { loc -> loc.imageUrl?.let { loc to it } }
        if (jobs.isEmpty()) return emptyMap()
        val results = ConcurrentHashMap<String, Bitmap>()
        // Capped at 6 threads, and never more threads than jobs.
        val pool = Executors.newFixedThreadPool(minOf(jobs.size, 6))
        try {
            val futures = jobs.map { (loc, url) ->
                pool.submit {
                    // Results are keyed by id, so locations sharing an id keep whichever download
                    // finished last.
                    downloadBitmap(url)?.let { results[loc.id] = it }
                }
            }
            // Each future gets up to 12 s, one after another. Timeouts and failures are swallowed,
            // and that location simply has no entry in the result.
            futures.forEach { runCatching { it.get(12, TimeUnit.SECONDS) } }
        } finally {
            // shutdownNow interrupts downloads still running after the waits, so late results are
            // dropped rather than awaited.
            pool.shutdownNow()
        }
        return results
    }

    private data class PinResult(val bottom: Float, val badgeX: Float, val badgeY: Float)
}

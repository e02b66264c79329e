// Stand-in for Google's Static Maps API and for the web hosts of the pins' imageUrl, which can't
// be reached here: a small HTTP server on this machine, for tests and the start command only.
//   GET /maps/api/staticmap: a PNG of (width x scale) by (height x scale) pixels from its `size`
//     and `scale` parameters, one plain map colour; 403 with a short text body when `key` is
//     missing, blank or not the accepted key.
//   Any other path: the file of that name under `files`, 404 when there is none.
// routeHttpsHere() sends every https URL of this JVM to the server, so the app's URLs stay as
// written.
package com.dravibex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.Collections
import javax.imageio.ImageIO

class WebStandIn(
    port: Int,
    private val files: File?,
    /** The one key accepted; null accepts any key that isn't blank. */
    private val acceptedKey: String? = null,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    /** The path of every request, in the order they came. */
    val requestedPaths: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requestedPaths.add(path)
        if (path == "/maps/api/staticmap") {
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val key = query["key"]
            if (key.isNullOrBlank() || (acceptedKey != null && key != acceptedKey)) {
                return send(exchange, 403, "The provided API key is invalid.".toByteArray())
            }
            // Only size and scale are read; center, zoom, markers and the rest are ignored, and
            // any size or scale is served, where Google's API draws the map they ask for and
            // limits the size to 640 pixels a side.
            val (width, height) = (query["size"] ?: "").split("x").map { it.toInt() }
            val scale = query["scale"]?.toInt() ?: 1
            return send(exchange, 200, solidPng(width * scale, height * scale, MAP_COLOUR))
        }
        val file = files?.let { File(it, path.removePrefix("/")) }
        if (file == null || !file.isFile) return send(exchange, 404, "Not found".toByteArray())
        send(exchange, 200, file.readBytes())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Sends every https URL opened in this JVM, from now on, to this server over plain HTTP. */
    fun routeHttpsHere() {
        System.setProperty(PORT_PROPERTY, port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") HttpsToStandIn else null }
        } catch (_: Error) {
            // Set already in this JVM; it reads the port from the property on every connection.
        }
    }

    override fun close() = server.stop(0)

    private object HttpsToStandIn : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
    }

    companion object {
        /** The stand-in's map colour, a pale green, unlike the renderer's grey placeholder. */
        const val MAP_COLOUR = 0xCDE6C8
        private const val PORT_PROPERTY = "dravibex.standin.port"

        /** A PNG of the given size in one colour. */
        fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, height) }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

/*
 * Runs the whole widget path once and saves what it shows. It launches MainActivity, places a
 * widget whose options carry the chosen size, serves the pictures folder through WebStandIn with
 * https routed to it, copies the data file into place and calls the module's reload as JS would.
 * Once the main looper is drained and the render threads are joined, it lays out the widget's view
 * at the size times the screen density and writes it as a PNG.
 */
package com.dravibex.android

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.dravibex.android.stubs.WebStandIn
import com.dravibex.android.widget.DraviBexWidgetProvider
import com.dravibex.android.widget.awaitWidgetRenders
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric is the device, and this plays the launcher and the
 * app's JS side. Not a test; the test command leaves it out. Reads the system properties
 * widget.data (a widget_map_data.json), widget.pictures (the folder the pins' pictures come from)
 * and widget.size (in dp, 110x110 when not given).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

        // " 200 x 90" gives 200 and 90, spaces trimmed; fewer than two numbers or a non-number
        // throws, and parts after the second are ignored.
        val (widthDp, heightDp) = System.getProperty("widget.size", "110x110").split("x").map { it.trim().toInt() }
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(DraviBexWidgetProvider::class.java, R.layout.encore_map_widget)
        // Stored before reload, so the render it starts finds this size in the widget's options.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        })

        // Port 0 takes any free port; without widget.pictures every picture request gets 404.
        WebStandIn(0, System.getProperty("widget.pictures")?.let(::File)).use { server ->
            server.routeHttpsHere()
            val dataFile = File(app.filesDir, "widget_map_data.json")
            // Without widget.data, the data file already in the app's files, if any, is used.
            System.getProperty("widget.data")?.let { File(it).copyTo(dataFile, overwrite = true) }
            val module = app.reactHost.getNativeModule("EncoreWidget")!!
            // By reflection, since getNativeModule gives only a NativeModule, which has no reload.
            module.javaClass.getMethod("reload").invoke(module)
            // Runs anything reload queued on the main thread, so its render threads exist before
            // they are joined; both stay inside use so the server keeps answering until the
            // renders end.
            shadowOf(Looper.getMainLooper()).idle()
            awaitWidgetRenders()
        }

        val root = shadowOf(manager).getViewFor(id)
        val image = root.findViewById<View>(R.id.encore_widget_image)!!
        println(
            if (image.visibility == View.VISIBLE) "The widget shows its map (encore_widget_image)."
            else "The widget shows its empty view (encore_widget_empty)."
        )
        val density = app.resources.displayMetrics.density
        // At 110 dp and density 2.75 this is 302 by 302 pixels, 302.5 cut down.
        val bitmap = Bitmap.createBitmap((widthDp * density).toInt(), (heightDp * density).toInt(), Bitmap.Config.ARGB_8888)
        root.measure(
            View.MeasureSpec.makeMeasureSpec(bitmap.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(bitmap.height, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, bitmap.width, bitmap.height)
        root.draw(Canvas(bitmap))
        // Relative to the working directory; the write fails if no target folder exists there.
        val png = File("target/widget.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${png.absolutePath}")
    }
}

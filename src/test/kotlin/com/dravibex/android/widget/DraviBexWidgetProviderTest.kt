/*
 * Robolectric tests of the placed widget from first show to redraw. Widgets are placed through the
 * shadow AppWidgetManager, and data is written as JS writes it. Each check waits for the
 * provider's render threads before reading the shown view. Every state must show exactly one of
 * the image and empty views and open MainActivity when tapped.
 */
package com.dravibex.android.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.dravibex.android.MainActivity
import com.dravibex.android.MainApplication
import com.dravibex.android.R
import com.facebook.react.bridge.ReactMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DraviBexWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Turns dp into the pixel width the rendered bitmap should have.
     */
    private val density = app.resources.displayMetrics.density

    private fun placeWidget(): Int =
        shadowOf(manager).createWidget(DraviBexWidgetProvider::class.java, R.layout.encore_map_widget)

    private fun shown(widgetId: Int): View {
        val root = shadowOf(manager).getViewFor(widgetId)
        val image = root.findViewById<View>(R.id.encore_widget_image)!!
        val empty = root.findViewById<View>(R.id.encore_widget_empty)!!
        // True only when exactly one of the two is VISIBLE; both or neither fails.
        assertTrue("exactly one view shows", (image.visibility == View.VISIBLE) != (empty.visibility == View.VISIBLE))
        return if (image.visibility == View.VISIBLE) image else empty
    }

    private fun shownBitmapWidth(widgetId: Int) =
        ((shown(widgetId) as ImageView).drawable as BitmapDrawable).bitmap.width

    private fun assertTapOpensApp(view: View) {
        view.performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so each tap is checked
        // against its own start.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun placedWidgetShowsEmptyViewThenTheRenderedMap() {
        // A picture host that never answers holds the render back until it closes.
        val id = ServerSocket(0).use { stalled ->
            writeWidgetData(app, TWO_NEARBY_PLACES.replace("null", "\"http://127.0.0.1:${stalled.localPort}/a.png\""))
            placeWidget().also {
                assertEquals(R.id.encore_widget_empty, shown(it).id)
                assertTapOpensApp(shown(it))
            }
        }
        awaitWidgetRenders()
        assertEquals(R.id.encore_widget_image, shown(id).id)
        // With no size in the options the bitmap is 110 dp wide: 220 pixels at density 2.
        assertEquals((110 * density).toInt(), shownBitmapWidth(id))
        assertTapOpensApp(shown(id))
    }

    @Test
    fun withoutDataOrLocationsTheEmptyViewStays() {
        val id = placeWidget()
        awaitWidgetRenders()
        assertEquals(R.id.encore_widget_empty, shown(id).id)
        assertTapOpensApp(shown(id))

        writeWidgetData(app, """{"locations":[]}""")
        // Re-renders without JS; an empty locations list must still leave the empty view.
        DraviBexWidgetProvider.reloadAll(app)
        awaitWidgetRenders()
        assertEquals(R.id.encore_widget_empty, shown(id).id)
    }

    @Test
    fun resizeRendersAtTheNewSize() {
        writeWidgetData(app, TWO_NEARBY_PLACES)
        val id = placeWidget()
        awaitWidgetRenders()

        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120)
        }
        // The options are stored first; the resize broadcast is then handed to a new provider, as
        // the system delivers it after a resize.
        manager.updateAppWidgetOptions(id, options)
        DraviBexWidgetProvider().onReceive(
            app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
        )
        awaitWidgetRenders()
        // 250 dp gives 500 pixels at density 2, against 220 before.
        assertEquals((250 * density).toInt(), shownBitmapWidth(id))
    }

    @Test
    fun reloadFromJsRerendersEveryPlacedWidget() {
        val ids = listOf(placeWidget(), placeWidget())
        awaitWidgetRenders()
        writeWidgetData(app, TWO_NEARBY_PLACES)

        val module = app.reactHost.getNativeModule("EncoreWidget")!!
        // single fails unless exactly one method named reload carries ReactMethod, so losing the
        // mark or adding an overload breaks this.
        module.javaClass.methods
            .single { it.name == "reload" && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(module)
        // awaitWidgetRenders joins only threads already running, so anything reload queued on the
        // main thread must run first.
        shadowOf(Looper.getMainLooper()).idle()
        awaitWidgetRenders()
        ids.forEach { assertEquals(R.id.encore_widget_image, shown(it).id) }
    }
}
